/*
 * Package-private contract for a well-visiting run loop that can be started, advanced one well at
 * a time, and interrupted.
 */
package n1;

interface IRunWellLoop {
    public void run();
    public void nextWell();
    public void interrupt();
    public void start();
    public IWellMovementStrategy getWellMovementStrategy();
    public IWellOrderGenerator getWellOrderGenerator();

}
