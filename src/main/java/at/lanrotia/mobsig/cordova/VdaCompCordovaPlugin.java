/*
 * Bridges Cordova JavaScript calls to a VdaCompPlugin instance and routes its outcomes back to the
 * web layer. execute lowercases the action name and picks a private method. Each such method
 * submits one VdaCompPlugin call to the Cordova thread pool, passing values read from the first
 * argument object plus an error handler and a success handler that both write to that request's
 * CallbackContext. The class is also the PluginDelegate handed to VdaCompPlugin, so starting
 * activities, receiving their results and finishing the host activity go back through Cordova.
 * pluginInitialize has to run before execute, since execute dereferences the vdaCompPlugin field
 * it sets.
 */
package at.lanrotia.mobsig.cordova;

import android.content.Context;
import android.content.Intent;

import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.general.ExceptionUtils;
import at.prilara.vda.PluginDelegate;
import at.prilara.vda.VdaCompPlugin;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apache Cordova plugin connector to VdaCompPlugin
 */
public class VdaCompCordovaPlugin extends CordovaPlugin implements PluginDelegate {

  private static final Logger log = LoggerFactory.getLogger(VdaCompCordovaPlugin.class);

  /**
   * Created once in pluginInitialize and shared by every action and by onActivityResult; it stays
   * null until then.
   */
  private VdaCompPlugin vdaCompPlugin;

  @Override
  protected void pluginInitialize() {
    // The application context goes to VdaCompPlugin rather than the Activity; anything that needs
    // the Activity comes back through this object, passed as the PluginDelegate.
    final Context context = cordova.getActivity().getApplicationContext();
    vdaCompPlugin = new VdaCompPlugin(context, this);
  }

  /**
   * Returns true as soon as the work is queued, so true says nothing about success; the outcome
   * reaches JavaScript later through the CallbackContext. A null or unknown action reports an
   * IllegalArgumentException through the error callback and returns false, telling Cordova the
   * action was not handled.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    vdaCompPlugin.updateLogs();
    // arguments are not logged, they may carry an OTP or push token
    log.info("execute action: {}, Callback ID: {}", action, callbackContext.getCallbackId());

    if (action == null) {
      errorHandler(callbackContext).error(new IllegalArgumentException("Action is null"));
      return false;
    }

    // Lowercasing with a fixed English locale makes matching case-insensitive and independent of
    // the device locale. For example "createSignature" and "CREATESIGNATURE" both hit
    // "createsignature", whereas some default locales would lowercase "I" to a dotless i and miss
    // the case.
    switch (action.toLowerCase(Locale.ENGLISH)) {
      case "activatevda":
        activateVda(args, callbackContext);
        break;
      case "resetpassword":
        resetPassword(args, callbackContext);
        break;
      // destroyvda and destroyvdacomp are aliases for the same deactivation call; destroyvdasilent
      // reaches a different VdaCompPlugin method.
      case "destroyvda":
        // Fall-Through
      case "destroyvdacomp":
        destroyVda(callbackContext);
        break;
      case "destroyvdasilent":
        destroyVdaSilent(callbackContext);
        break;
      case "isvdaactivated":
        isVdaActivated(callbackContext);
        break;
      case "enablevdapush":
        enableVdaPush(args, callbackContext);
        break;
      case "setpushtoken":
        setPushToken(args, callbackContext);
        break;
      case "handlevdapush":
        handleVdaPush(args, callbackContext);
        break;
      case "createsignature":
        createSignature(args, callbackContext);
        break;
      case "showvdasignatures":
        showVdaSignatures(args, callbackContext);
        break;
      case "isdevicesupported":
        isDeviceSupported(callbackContext);
        break;
      case "getvdacontracttype":
        getVdaContractType(callbackContext);
        break;
      case "getvdacontractinfo":
        getVdaContractInfo(callbackContext);
        break;
      case "getvdaeidregistrationstatus":
        getVdaEidRegistrationStatus(callbackContext);
        break;
      case "getvdaenvironment":
        getVdaEnvironment(callbackContext);
        break;
      default:
        errorHandler(callbackContext).error(new IllegalArgumentException("Action: "+action));
        return false;
    }


    return true;
  }

  private void isDeviceSupported(final CallbackContext callbackContext) {
    // Running on the Cordova thread pool keeps the VdaCompPlugin call off the thread that called
    // execute; every action below follows the same pattern.
    cordova.getThreadPool().submit(() -> {
      vdaCompPlugin.executeDeviceSupported(
          errorHandler(callbackContext),
          successHandler(callbackContext));
      }
    );
  }

  /**
   * Malformed arguments do not fail here: environment becomes null and the help text falls back to
   * VdaHelpTextHolder.DEFAULT, and the call proceeds with those values.
   */
  private void activateVda(final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeActivateVda(
              getEnvironmentFromArgs(args),
              getHelpTextFromArgs(args),
              errorHandler(callbackContext),
              successHandler(callbackContext));
      }
    );
  }

  /**
   * Example: args [{"otp":"123456"}] with no bindingExists key gives bindingExists false and otp
   * "123456"; an empty args array gives false and null.
   */
  private void resetPassword(final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeResetPassword(
              getBindingExistsFromArgs(args),
              getOtpFromArgs(args),
              errorHandler(callbackContext),
              successHandler(callbackContext));
      }
    );
  }

  private void isVdaActivated(final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeVdaStatus(
              errorHandler(callbackContext),
              successHandler(callbackContext));
      }
    );
  }

  /**
   * A missing pushData key is passed on as null rather than rejected here.
   */
  private void handleVdaPush(final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          String pushData = getPushDataFromArgs(args);
          vdaCompPlugin.handleVdaPush(pushData, errorHandler(callbackContext), successHandler (callbackContext));
        }
    );
  }

  private void enableVdaPush(final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          // A missing or unreadable enable flag is read as false, so a malformed request becomes a
          // request to disable push.
          boolean enable = getEnableFromArgs(args);
          vdaCompPlugin.activateVdaPush(enable, errorHandler(callbackContext), successHandler (callbackContext));
        }
    );
  }

  private void setPushToken(final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          String token = getPushTokenFromArgs(args);
          vdaCompPlugin.setPushToken(token, errorHandler(callbackContext), successHandler (callbackContext));
        }
    );
  }

  private void destroyVda(final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeDeactivateVda(
              errorHandler(callbackContext),
              successHandler(callbackContext));
        }
    );
  }

  private void destroyVdaSilent(final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeDestroyVda(
              errorHandler(callbackContext),
              successHandler(callbackContext));
        }
    );
  }

  /**
   * The command, button label and help text all come from the same first argument object. Absent
   * label or help text ids fall back to their DEFAULT holders, and an absent sl2Command falls back
   * to null.
   */
  private void createSignature(final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeCreateSignature(
              getSlCommandFromArgs(args),
              getSignatureButtonLabelFromArgs(args),
              getHelpTextFromArgs(args),
              errorHandler(callbackContext),
              successHandler(callbackContext));
      }
    );
  }

  private void showVdaSignatures(final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.showVdaOpenSignatures(
              getHelpTextFromArgs(args),
              errorHandler(callbackContext),
              successHandler(callbackContext));
        }
    );
  }

  private void getVdaContractType(final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeVdaContractType(
              errorHandler(callbackContext),
              successHandler(callbackContext));
        }
    );
  }

  private void getVdaContractInfo(final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeVdaContractInfo(
              errorHandler(callbackContext),
              successHandler(callbackContext));
        }
    );
  }

  private void getVdaEidRegistrationStatus(final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeVdaEidRegistrationStatus(
              errorHandler(callbackContext),
              successHandler(callbackContext));
        }
    );
  }

  private void getVdaEnvironment(final CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
          vdaCompPlugin.executeVdaEnvironment(
              errorHandler(callbackContext),
              successHandler(callbackContext));
        }
    );
  }

  /**
   * Each reader below takes one key from the JSONObject at index 0 and swallows any failure (empty
   * array, non-object first element, missing key, unconvertible value), returning a fallback
   * instead of throwing.
   */
  private String getEnvironmentFromArgs(JSONArray args) {
    String environmentStr;
    try {
      environmentStr = args.getJSONObject(0).getString("environment");
    } catch (Throwable e) {
      environmentStr = null;
    }

    return environmentStr;
  }

  /**
   * Callers cannot tell an absent flag from an explicit false, because both yield false.
   */
  private boolean getBindingExistsFromArgs(JSONArray args) {
    boolean result;
    try {
      result = args.getJSONObject(0).getBoolean("bindingExists");
    } catch (Throwable e) {
      result = false;
    }

    return result;

  }

  private String getOtpFromArgs(JSONArray args) {
    String otp;
    try {
      otp = args.getJSONObject(0).getString("otp");
    } catch (Throwable e) {
      otp = null;
    }

    return otp;

  }
  /**
   * Any read failure yields VdaHelpTextHolder.DEFAULT rather than an error; for example
   * {"helpTextId":"abc"} gives DEFAULT.
   */
  private VdaHelpTextHolder getHelpTextFromArgs(JSONArray args) {
    try {
      int number = args.getJSONObject(0).getInt("helpTextId");
      return new VdaHelpTextHolder(number);
    } catch (Throwable e) {
      return VdaHelpTextHolder.DEFAULT;
    }

  }

  private String getSlCommandFromArgs(JSONArray args) {
    String environmentStr;
    try {
      environmentStr = args.getJSONObject(0).getString("sl2Command");
    } catch (Throwable e) {
      environmentStr = null;
    }

    return environmentStr;

  }

  private String getPushDataFromArgs(JSONArray args) {
    String environmentStr;
    try {
      environmentStr = args.getJSONObject(0).getString("pushData");
    } catch (Throwable e) {
      environmentStr = null;
    }

    return environmentStr;

  }

  private boolean getEnableFromArgs(JSONArray args) {
    boolean enable;
    try {
      enable = args.getJSONObject(0).getBoolean("enable");
    } catch (Throwable throwable) {
      enable =  false;
    }
    return enable;
  }

  private String getPushTokenFromArgs(JSONArray args) {
    String pushToken;
    try {
      pushToken  = args.getJSONObject(0).getString("pushToken");
    } catch (Throwable e) {
      pushToken = null;
    }

    return pushToken;

  }



  /**
   * The label is sent as an integer id; as with help text, anything unreadable falls back to
   * SignatureButtonLabelHolder.DEFAULT.
   */
  private SignatureButtonLabelHolder getSignatureButtonLabelFromArgs(JSONArray args) {
    try {
      int number = args.getJSONObject(0).getInt("signatureButtonLabel");
      return new SignatureButtonLabelHolder(number);
    } catch (Throwable e) {
      return SignatureButtonLabelHolder.DEFAULT;
    }
  }

  /**
   * Builds the Error callback for one request. ExceptionUtils converts the throwable to JSON, the
   * result is logged with the stack trace and callback id, and then it is sent as the Cordova
   * error result.
   */
  private at.prilara.common.Error errorHandler(final CallbackContext callbackContext) {
    return throwable -> {
      JSONObject message = ExceptionUtils.toJson(throwable);
      log.error("errorHandler for Callback ID: "+callbackContext.getCallbackId()+", message: "+message, throwable);
      callbackContext.error(message);
    };

  }

  /**
   * The success message is logged in full with the callback id before it is returned to JavaScript
   * as the Cordova success result.
   */
  private JsonObjectSuccess successHandler(final CallbackContext callbackContext) {
    return message -> {
      log.info("successHandler for Callback ID: "+callbackContext.getCallbackId()+", message: "+message);
      callbackContext.success(message);
    };

  }

  /**
   * Receives results for activities started through startActivityForResultIpc, which registers
   * this plugin as the result callback. The null check covers a result arriving before
   * pluginInitialize has created vdaCompPlugin.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    log.debug("onActivityResult: request {}, result {}, intent {}", requestCode, resultCode, intent);
    if(vdaCompPlugin  != null){
      vdaCompPlugin.onActivityResult(requestCode, resultCode, intent);
    } else {
      log.warn("Can't call vdaCompPlugin, is null");
    }
  }

  @Override
  public void startActivityNoResult(Intent intent) {
    // Starts the intent from the Cordova activity without registering a result callback.
    cordova.getActivity().startActivity(intent);
  }

  @Override
  public void startActivityForResultIpc(Intent intent, int requestCode) {
    // The callback is registered before the activity starts so Cordova routes its result to
    // onActivityResult here and on to vdaCompPlugin.
    cordova.setActivityResultCallback(this);
    cordova.getActivity().startActivityForResult(intent, requestCode);
  }

  @Override
  public void setResultOfActivity(int resultCode, Intent data) {
    // setResult has to come before finish, or the result would not reach the activity that started
    // the host activity.
    cordova.getActivity().setResult(resultCode, data);
    cordova.getActivity().finish();
  }

  @Override
  public void finishActivity() {
    cordova.getActivity().finish();
  }
}
