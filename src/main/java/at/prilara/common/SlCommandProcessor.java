/*
 * Step interface for a command flow: start it with a JSON container, resume it with a URI, or
 * report an error.
 */
package at.prilara.common;

import org.json.JSONObject;

public interface SlCommandProcessor {

    void start(JSONObject container);
    void resume(String uri);
    void error(Throwable e);
}
