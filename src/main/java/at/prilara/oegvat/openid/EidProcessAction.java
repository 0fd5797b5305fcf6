/*
 * Maps each auth-process action to the parameter name posted back to the auth handler, with a
 * lookup by name.
 */
package at.prilara.oegvat.openid;

public enum EidProcessAction {
    STOP("stopAuthProcess"),
    USE_EID("useeID"),
    USE_EIDAS("useeIDAS"),
    USE_MOBILESIG("usemobileSig"),
    USE_BINDING_AUTH("useBindingAuth"),
    CHALLENGE_RESPONSE("challengeResponse"),
    CONFIRM("confirm");

    private final String jsonName;

    EidProcessAction(String jsonName) {
        this.jsonName = jsonName;
    }

    public String getJsonName() {
        return jsonName;
    }

    /**
     * The match ignores case, so "USEEID" gives USE_EID; null or unknown names give STOP.
     */
    static EidProcessAction findByJsonName(String name) {
        for (EidProcessAction action : EidProcessAction.values()) {
            if (action.jsonName.equalsIgnoreCase(name)) {
                return action;
            }
        }

        return STOP;
    }
}
