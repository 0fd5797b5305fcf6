/*
 * Maps single-character environment codes to constants, with "*" standing for any environment, and
 * looks a constant up from its code.
 */
package at.prilara.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum BindingEnvironment {
    P("P"),
    Q("Q"),
    T("T"),
    ANY("*");

    private static final Logger log = LoggerFactory.getLogger(BindingEnvironment.class);

    private final String stringRepresentation;

    BindingEnvironment(String stringRepresentation){
        this.stringRepresentation = stringRepresentation;
    }

    public String getStringRepresentation(){
        return this.stringRepresentation;
    }

    /**
     * Uses an exact, case-sensitive match on the code. An unknown or null code logs a warning and
     * returns null, so callers must handle null.
     */
    public static BindingEnvironment getBindingEnvironment(String stringRepresentation) {
        for (BindingEnvironment env: BindingEnvironment.values()) {
            if (env.stringRepresentation.equals(stringRepresentation)){
                return env;
            }
        }
        log.warn("Environment not found");
        return null;
    }
}
