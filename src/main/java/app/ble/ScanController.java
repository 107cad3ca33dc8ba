/*
 * Contract for a component whose scanning can be started and stopped.
 */
package app.ble;

public interface ScanController {
    public void start();
    public void stop();
}
