/*
 * Callback that receives the integer ID of the item being confirmed.
 */
package at.lanrotia.mobsig.library.used;

public interface ConfirmCallbackInterface {

    void confirm(int uniqueId);
}
