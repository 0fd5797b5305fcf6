/*
 * Adds to the shared delegate a callback that the plugin uses to load a URL.
 */
package at.prilara.mds;

import at.prilara.common.Delegate;

public interface MdsDelegate extends Delegate {
    void loadUrl(String url);
}
