/*
 * Callback invoked when a countdown runs out.
 */
package at.lanrotia.mobsig.library.used;

public interface ITimeOverHandler {
    void timeOver();
}
