/*
 * Callback that asks the host to start an inter-process intent.
 */
package at.prilara.common;

import android.content.Intent;

public interface IpcCallback {

    void startIpcIntent(Intent intent);
}
