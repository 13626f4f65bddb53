/*
 * Receives the well that a run has just moved to, so the GUI can update for it later.
 */
package n1;

public interface IGuiObserver {
    void update(Well well);
}
