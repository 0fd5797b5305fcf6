/*
 * Asks the host to start an inter-process intent and hands it the command processor together with
 * the intent.
 */
package at.prilara.common;

import android.content.Intent;

public interface VdaClientIpcCallback {

    void startIpcIntent(SlCommandProcessor slClientChainFunctions, Intent intent);
}
