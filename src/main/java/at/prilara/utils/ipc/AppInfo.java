package at.prilara.utils.ipc;

import at.prilara.common.BindingEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds, per binding environment, the app's fingerprints, SP URLs and return URLs. Each lookup
 * uses the exact environment first and falls back to the ANY entry.
 */
public class AppInfo {
    private final static Logger log = LoggerFactory.getLogger(AppInfo.class);

    //Storage for fingerprints
    private final HashMap<BindingEnvironment, ArrayList<String>> fingerprints;
    //Storage for SP URLs
    private final HashMap<BindingEnvironment, ArrayList<String>> spUrls;
    //Storage for return URLs
    private final HashMap<BindingEnvironment, ArrayList<String>> returnUrls;

    /**
     * The maps are kept by reference, not copied, so later changes by the caller show through. Any
     * of them may be null.
     */
    public AppInfo(HashMap<BindingEnvironment, ArrayList<String>> fingerprint, HashMap<BindingEnvironment, ArrayList<String>> spUrls, HashMap<BindingEnvironment, ArrayList<String>> returnUrls) {
        this.fingerprints = fingerprint;
        this.spUrls = spUrls;
        this.returnUrls = returnUrls;
    }

    public ArrayList<String> getFingerprint(BindingEnvironment environment) {
        //Special rule, when no fingerprints present
        if (fingerprints == null) {
            log.warn("No fingerprints found");
            return new ArrayList<>();
        }

        // Returns an empty list only when the whole map is null. If neither the environment nor
        // ANY has an entry, this returns null.
        return fingerprints.containsKey(environment) ? fingerprints.get(environment) : fingerprints.get(BindingEnvironment.ANY);
    }

    /**
     * Returns the SP URLs for the given environment, falling back to {@link BindingEnvironment#ANY}.
     */
    public ArrayList<String> getSpUrlForType(BindingEnvironment environment) {
        //Special rule, when no sp urls present
        if (spUrls == null) {
            log.warn("No SP URLs found");
            return new ArrayList<>();
        }

        return spUrls.containsKey(environment) ? spUrls.get(environment) : spUrls.get(BindingEnvironment.ANY);
    }

    /**
     * Returns the return URLs for the given environment, falling back to {@link BindingEnvironment#ANY}.
     */
    public ArrayList<String> getReturnUrlForType(BindingEnvironment environment) {
        if (returnUrls == null) {
            log.warn("No return URLs found");
            return new ArrayList<>();
        }

        return returnUrls.containsKey(environment) ? returnUrls.get(environment) : returnUrls.get(BindingEnvironment.ANY);
    }
}
