/*
 * Parses one JSON response of the eID login process into the data the UI and the process
 * strategies read: consent details, UI option flags, selectable mandates, a binding challenge,
 * error text, and the form to submit next (view name, submit URL, hidden params, actions). The
 * constructor does all parsing at once, handing arrays and nested objects to the private extract
 * helpers and to the nested Consent, Mandate and UIOptionsMap types. Only "form" with its
 * "viewName" and "contextPath" is required; most other absent sections become null, an empty
 * string or an empty collection. The post parameter map is the one part that changes after
 * construction, through setSelectedMandate.
 */
package at.prilara.oegvat.openid;

import at.prilara.common.OrgJsonFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EidProcessDto {

    /**
     * Package-visible names for view values and UI option keys; nothing in this class reads them
     * itself.
     */
    static final String VIEW_AUTH_SELECTION = "authSelection";
    static final String VIEW_MANDATE_SELECTION = "mandateSelection";
    static final String VIEW_ERROR = "error_message";
    static final String VIEW_BINDING_AUTH = "bindingAuth";
    static final String OPTION_STORE_CONSENT = "storeConsent";
    static final String OPTION_USE_MANDATE = "useMandate";

    /**
     * Null when the response has no "consent" object, which getSpFriendlyName relies on.
     */
    private final Consent consent;
    private final UIOptionsMap uiOptionList;
    private final List<Mandate> mandates;
    /**
     * Text from msg.noMandates; it is read only when no "mandates" array is present, and is the
     * empty string when mandates exist.
     */
    private final String noMandates;
    private final String bindingChallenge;
    private final String errorCode;
    private final String errorMessage;
    private final String viewName;
    private final String postUrl;
    private final Map<String, String> postParams;
    private final List<EidProcessAction> actions;

    /**
     * Throws JSONException when "form", "viewName" or "contextPath" is missing, or when a present
     * section has the wrong JSON type, for example "mandates" given as an object instead of an
     * array.
     */
    public EidProcessDto(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("consent")) {
            consent = new Consent(jsonObject.getJSONObject("consent"));
        } else {
            consent = null;
        }

        if (jsonObject.has("uiOptions")) {
            uiOptionList = extractUiOptions(jsonObject.getJSONObject("uiOptions"));
        } else {
            uiOptionList = new UIOptionsMap();
        }

        if (jsonObject.has("mandates")) {
            JSONArray jsonMandates = jsonObject.getJSONArray("mandates");
            mandates = extractMandates(jsonMandates);
            noMandates = "";
        } else {
            mandates = new ArrayList<>();
            if (jsonObject.has("msg")) {
                noMandates = OrgJsonFix.optString(jsonObject.getJSONObject("msg"), "noMandates", "");
            } else {
                noMandates = "";
            }
        }

        // The challenge may arrive as an object or a string; an object is serialized with toString
        // so callers always get a String, e.g. {"n":"x"} becomes the text {"n":"x"}. A string
        // value compared equal to "" leaves the field null.
        if (jsonObject.optJSONObject("challenge") != null) {
            bindingChallenge = jsonObject.getJSONObject("challenge").toString();
        } else if (!"".equals(OrgJsonFix.optString(jsonObject, "challenge"))) {
            bindingChallenge = OrgJsonFix.optString(jsonObject, "challenge");
        } else {
            bindingChallenge = null;
        }

        // The same "msg" object can supply noMandates above and both error fields here.
        if (jsonObject.has("msg")) {
            JSONObject msg = jsonObject.getJSONObject("msg");
            errorCode = OrgJsonFix.optString(msg, "extErrorCode");
            errorMessage = OrgJsonFix.optString(msg, "errorMessage");
        } else {
            errorCode = null;
            errorMessage = null;
        }

        JSONObject jsonForm = jsonObject.getJSONObject("form");
        viewName = jsonForm.getString("viewName");
        // Plain concatenation with no separator added, so the slash must come from the data:
        // "/ctx/" + "submit" gives "/ctx/submit", while "/ctx" + "submit" gives "/ctxsubmit".
        postUrl = jsonForm.getString("contextPath") + OrgJsonFix.optString(jsonForm, "submitEndpoint");

        // Both branches yield a mutable map, which setSelectedMandate needs in order to add its
        // entry.
        if (jsonObject.has("params")) {
            JSONObject jsonParams = jsonObject.getJSONObject("params");
            postParams = extractParams(jsonParams);
        } else {
            postParams = new HashMap<>();
        }

        if (jsonObject.has("actions")) {
            JSONArray jsonActions = jsonObject.getJSONArray("actions");
            actions = extractActions(jsonActions);
        } else {
            actions = new ArrayList<>();
        }

    }

    /**
     * A LinkedHashMap keeps the params in the order keys() returns them.
     */
    private Map<String, String> extractParams(JSONObject jsonParams) throws JSONException {
        Map<String, String> result = new LinkedHashMap<>();
        Iterator<String> iterator = jsonParams.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            result.put(key, jsonParams.getString(key));
        }
        return result;
    }

    /**
     * Values are kept as strings; hasUiOptionActivated interprets them later with
     * Boolean.parseBoolean.
     */
    private UIOptionsMap extractUiOptions(JSONObject jsonParams) {
        UIOptionsMap result = new UIOptionsMap();
        Iterator<String> iterator = jsonParams.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = OrgJsonFix.optString(jsonParams, key);
            result.put(key, value);
        }
        return result;
    }

    private List<Mandate> extractMandates(JSONArray jsonMandates) throws JSONException {
        List<Mandate> result = new ArrayList<>(jsonMandates.length());
        for (int i = 0; i < jsonMandates.length(); i++) {
            JSONObject mandateJsonObject = jsonMandates.getJSONObject(i);
            result.add(new Mandate(mandateJsonObject));
        }
        return result;
    }

    /**
     * Each array element must be a string action name; it is mapped to an EidProcessAction by
     * findByJsonName.
     */
    private List<EidProcessAction> extractActions(JSONArray jsonActions) throws JSONException {
        List<EidProcessAction> result = new ArrayList<>(jsonActions.length());
        for (int i = 0; i < jsonActions.length(); i++) {
            String key = jsonActions.getString(i);
            result.add(EidProcessAction.findByJsonName(key));
        }
        return result;
    }

    public Map<String, String> getPostParams() {
        return postParams;
    }

    public Consent getConsent() {
        return consent;
    }

    String getViewName() {
        return viewName;
    }

    String getPostUrl() {
        return postUrl;
    }

    List<EidProcessAction> getActions() {
        return actions;
    }

    /**
     * True only when the key exists and its value is "true" in any letter case; values such as
     * "yes" or "1" count as off.
     */
    public boolean hasUiOptionActivated(String key) {
        return uiOptionList.containsKey(key) && Boolean.parseBoolean(uiOptionList.get(key));
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getBindingChallenge() {
        return bindingChallenge;
    }

    /**
     * Reads the name from the consent section, so it is null without consent;
     * UIOptionsMap.getSpFriendlyName reads the uiOptions value instead.
     */
    public String getSpFriendlyName() {
        return getConsent() != null? getConsent().getFriendlyName() : null;
    }

    public List<Mandate> getMandates() {
        return mandates;
    }

    /**
     * Adds the choice to the same map getPostParams returns, next to the server-supplied params; a
     * second call replaces the earlier key.
     */
    public void setSelectedMandate(String selectionKey) {
        postParams.put("selectionKey", selectionKey);
    }

    public String getNoMandates() {
        return noMandates;
    }

    public UIOptionsMap getUiOptions() {
        return uiOptionList;
    }

    /**
     * One selectable mandate; each field is read through OrgJsonFix.optString, so a missing key
     * does not throw here.
     */
    static class Mandate {
        private final String mandator;
        private final String selectionKey;
        private final String content;

        Mandate(JSONObject mandateJsonObject) {
            mandator = OrgJsonFix.optString(mandateJsonObject, "mandator");
            selectionKey = OrgJsonFix.optString(mandateJsonObject, "selectionKey");
            content = OrgJsonFix.optString(mandateJsonObject, "content");
        }

        public String getMandator() {
            return mandator;
        }

        public String getSelectionKey() {
            return selectionKey;
        }
    }

    static class Consent {
        private final String appId;
        private final String countryCode;
        private final String friendlyName;
        private final boolean publicSp;
        private final Attributes attributes;

        /**
         * appId, countryCode and friendlyName are required and throw JSONException when absent;
         * publicSp defaults to true when absent.
         */
        Consent(JSONObject json) throws JSONException {
            appId = json.getString("appId");
            countryCode = json.getString("countryCode");
            friendlyName = json.getString("friendlyName");
            publicSp = json.optBoolean("publicSp", true);
            attributes = new Attributes(json);
        }

        String getAppId() {
            return appId;
        }

        String getCountryCode() {
            return countryCode;
        }

        String getFriendlyName() {
            return friendlyName;
        }

        public Attributes getAttributes() {
            return attributes;
        }

        public boolean isPublicSp() {
            return publicSp;
        }

        static class Attributes {

            private HashMap<String, Attribute> info = new LinkedHashMap<>();
            private HashMap<String, Attribute> technical = new LinkedHashMap<>();
            private HashMap<String, Attribute> consent;

            /**
             * Accepts two layouts: an "attributes" object with "info" and "consent" arrays plus an
             * optional "technical" array, or "attributes" as a flat array. Any JSONException on
             * the first path falls back to the flat form, which fills only consent, while info and
             * technical keep their empty initial maps. The fallback itself throws when
             * "attributes" is not an array, so the exception reaches the Consent constructor.
             */
            public Attributes(JSONObject json) throws JSONException {
                try {
                    JSONObject jsonObject = json.getJSONObject("attributes");
                    info = extractAttributes(jsonObject.getJSONArray("info"));
                    consent = extractAttributes(jsonObject.getJSONArray("consent"));
                    technical = extractAttributes(jsonObject.optJSONArray("technical"));
                } catch (JSONException e) {
                    consent = extractAttributes(json.getJSONArray("attributes"));
                }
            }

            /**
             * A null array, from the optional "technical" lookup, gives an empty map. Entries that
             * are not objects or lack "urn" are skipped. A repeated urn replaces the earlier
             * Attribute but keeps the first one's position in the LinkedHashMap.
             */
            private HashMap<String, Attribute> extractAttributes(JSONArray jsonAttributes) {
                HashMap<String, Attribute> result = new LinkedHashMap<>();
                for (int i = 0; jsonAttributes != null && i < jsonAttributes.length(); i++) {
                    JSONObject jsonObject = jsonAttributes.optJSONObject(i);
                    if (jsonObject != null) {
                        if(jsonObject.has("urn")){
                            String urn = OrgJsonFix.optString(jsonObject, "urn");
                            Attribute attribute = new Attribute(jsonObject);
                            result.put(urn, attribute);
                        }
                    }
                }
                return result;
            }

            public HashMap<String, Attribute> getConsent() {
                return consent;
            }

            public HashMap<String, Attribute> getInfo() {
                return info;
            }

            public HashMap<String, Attribute> getTechnical() {
                return technical;
            }
        }

        static class Attribute {
            private final String friendlyName;
            private final ArrayList<Parameter> parameters;

            /**
             * Parameter entries that are not JSON objects are skipped; a missing "parameters"
             * array leaves the list empty.
             */
            public Attribute(JSONObject jsonObject) {
                friendlyName = OrgJsonFix.optString(jsonObject, "friendlyName");
                parameters = new ArrayList<>();
                JSONArray parametersJson = jsonObject.optJSONArray("parameters");
                for (int paramCtr = 0; parametersJson != null && paramCtr < parametersJson.length(); paramCtr++) {
                    JSONObject parameterJson = parametersJson.optJSONObject(paramCtr);
                    if (parameterJson != null) {
                        parameters.add(new Parameter(parameterJson));
                    }
                }
            }

            public String getFriendlyName() {
                return friendlyName;
            }

            public ArrayList<Parameter> getParameters() {
                return parameters;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append(friendlyName);
                for (Parameter parameter : parameters) {
                    sb.append("<br>").append(parameter.toString());
                }
                return sb.toString();
            }

            static class Parameter {
                private final String shortDesc;
                private final String fullDesc;

                public Parameter(JSONObject json) {
                    shortDesc = OrgJsonFix.optString(json, "short");
                    fullDesc = OrgJsonFix.optString(json, "full");
                }

                public String getShortDesc() {
                    return shortDesc;
                }

                public String getFullDesc() {
                    return fullDesc;
                }

                @Override
                public String toString() {
                    // Formats as the full description with the short one in brackets, e.g. "full
                    // (short)".
                    return fullDesc + " (" + shortDesc + ")";
                }
            }
        }
    }

    /**
     * Getters return "" for a missing key, except getSpLogo, which returns whatever get gives,
     * null for an absent key.
     */
    static class UIOptionsMap extends HashMap<String, String> {

        public String getServiceUrl() {
            return containsKey("serviceUrl")? get("serviceUrl") : "";
        }

        public String getSpFriendlyName() {
            return containsKey("spFriendlyName")? get("spFriendlyName") : "";
        }

        public String getSpLogo() {
            return get("spLogo");
        }

        public String getPrivacyStatementUrl() {
            return containsKey("privacyStatementUrl")? get("privacyStatementUrl") : "";
        }
    }

}
