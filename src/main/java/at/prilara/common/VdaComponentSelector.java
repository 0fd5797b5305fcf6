/*
 * Process-wide registry that stores VDA component adapters by name and forwards every
 * VdaComponentAdapter call to the currently selected adapter. add registers or replaces an adapter
 * and updates the selection, select switches the selection explicitly, and getInstance lazily
 * creates the single instance. Nothing is selected before the first add, so any call-through made
 * then throws a NullPointerException.
 */
package at.prilara.common;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VdaComponentSelector implements VdaComponentAdapter {

    /**
     * Keys for the registered adapters; the map below is sized for exactly these two names.
     */
    public enum Name {
        DEMO, LANROTIA
    }

    /**
     * Created lazily by getInstance and then kept in this static field.
     */
    private static VdaComponentSelector instance = null;

    private final Map<VdaComponentSelector.Name, VdaComponentAdapter> adapterMap = new HashMap<>(2);
    /**
     * Target of every call-through. It is set by add or select and stays null until the first add.
     */
    private VdaComponentAdapter selected = null;

    /**
     * Private, so getInstance is the only way to obtain the selector.
     */
    private VdaComponentSelector() {

    }

    /**
     * Registering a name again replaces its adapter. LANROTIA is always preferred once registered,
     * whatever the order of adds. Otherwise the most recently added adapter is used.
     */
    public void add(VdaComponentSelector.Name name, VdaComponentAdapter adapter) {
        adapterMap.put(name, adapter);
        // The new adapter is selected first so that it stays in use if the LANROTIA lookup below
        // throws. Example: add(DEMO, d) with only DEMO registered leaves d selected. A later
        // add(LANROTIA, l) selects l, and a following add(DEMO, d2) still keeps l.
        selected = adapter;
        try{
            select(Name.LANROTIA);
        } catch(Throwable throwable){
            // LANROTIA not registered: keep the adapter just added
        }
    }

    /**
     * Throws IllegalArgumentException with the message "name" for a name that was never added, and
     * leaves the current selection unchanged.
     */
    public void select(VdaComponentSelector.Name name) {
        VdaComponentAdapter selection = adapterMap.get(name);
        if (selection != null) {
            selected = selection;
        } else {
            throw new IllegalArgumentException("name");
        }
    }

    public Collection<VdaComponentAdapter> getAll() {
        // returns a copy so callers cannot modify the registered adapters
        return new ArrayList<>(adapterMap.values());
    }

    public static VdaComponentSelector getInstance() {
        // The first call builds the instance, and every later call returns the same one.
        if (instance == null) {
            instance = new VdaComponentSelector();
        }
        return instance;
    }

    // ---- call-throughs
    @Override
    public ExceptionContainer getExceptionForVdaResult(int resultCode, Intent intent) {
        // Each call-through below passes its arguments to the selected adapter unchanged and
        // returns its result. Which adapter that is can change between calls whenever add or
        // select runs.
        return selected.getExceptionForVdaResult(resultCode, intent);
    }


    @Override
    public void callVdaComponent(SlCommandProcessor slCommandProcessor, VdaClientIpcCallback callback, String stringLink,
                                 JSONObject container, SignatureButtonLabelHolder labelHolder, VdaHelpTextHolder helpTextHolder) {
        selected.callVdaComponent(slCommandProcessor, callback, stringLink, container, labelHolder, helpTextHolder);
    }

    @Override
    public boolean isVdaActivated() {
        return selected.isVdaActivated();
    }

    @Override
    public void deactivate(IpcCallback ipcCallback, Success success) {
        selected.deactivate(ipcCallback, success);
    }

    @Override
    public void activate(String bkz, VdaHelpTextHolder helpTextHolder, IpcCallback ipcCallback, Success success) {
        // bkz is passed as the adapter's environment argument.
        selected.activate(bkz, helpTextHolder, ipcCallback, success);
    }

    @Override
    public void handlePush(String data, IpcCallback ipcCallback) {
        selected.handlePush(data, ipcCallback);
    }

    @Override
    public void activatePush(boolean enable, PushActivationCallback callback) {
        selected.activatePush(enable, callback);
    }

    @Override
    public void queryVdaStatus(StatusListener callback) {
        selected.queryVdaStatus(callback);
    }

    @Override
    public void setPushId(String pushId) {
        selected.setPushId(pushId);
    }

    @Override
    public boolean isDeviceSupported() {
        return selected.isDeviceSupported();
    }

    @Override
    public void getVdaContractInfoV4(ContractInfoCallbackV4 callback) {
        selected.getVdaContractInfoV4(callback);
    }

    @Override
    public void getEidRegistrationStatus(EidRegistrationStatusCallback callback) {
        selected.getEidRegistrationStatus(callback);
    }

    @Override
    public VdaEnvironment getEnvironment() {
        return selected.getEnvironment();
    }

    @Override
    public void destroySilently() {
        selected.destroySilently();
    }

    @Override
    public void showSignatureScreen(VdaHelpTextHolder helpTextHolder, IpcCallback ipcCallback) {
        selected.showSignatureScreen(helpTextHolder, ipcCallback);
    }

    @Override
    public boolean acceptRedirect(String data, boolean isVDAEvent) {
        // data and isVDAEvent are passed as the adapter's url and isIpcRedirect arguments.
        return selected.acceptRedirect(data, isVDAEvent);
    }

    @Override
    public void resetPassword(boolean accountIdRequired, String bkzHelpText, IpcCallback ipcCallback) {
        // The arguments are passed by position to the adapter's bindingExists, otp and ipcCallback
        // parameters, whatever their names here.
        selected.resetPassword(accountIdRequired, bkzHelpText, ipcCallback);
    }
}
