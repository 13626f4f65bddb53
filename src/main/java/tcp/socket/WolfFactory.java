/*
 * Builds a new Wolf on each call and returns it as an IWolf, so callers depend only on the
 * interface.
 */
package tcp.socket;

public class WolfFactory {
    public IWolf build() {
        return new Wolf();
    }
}
