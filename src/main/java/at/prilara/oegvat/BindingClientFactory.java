/*
 * Builds BindingClient instances that all share the services handed to the constructor and differ
 * mainly in the delegate passed as the first client argument. The constructor keeps those services
 * and creates one RemoteRevocationService from the app id service, HTTP client builder, JWT
 * verifier and revocation token storage, so every client from one factory uses that same
 * revocation service. The plain and MDS methods need no arguments. The new-binding methods first
 * pick a process strategy by authentication method, then wrap it with the given header and help
 * text in a BindingDelegate.
 */
package at.prilara.oegvat;

import at.prilara.bindingclient.BindingClient;
import at.prilara.bindingclient.RemoteRevocationService;
import at.prilara.bindingclient.RevocationService;
import at.prilara.bindingclient.RevocationTokenStorage;
import at.prilara.common.AppIdService;
import at.prilara.common.AuthSelection;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.binding.BindingDelegate;
import at.prilara.oegvat.binding.BindingEmptyDelegate;
import at.prilara.oegvat.binding.BindingMdsDelegate;
import at.prilara.oegvat.openid.EidForBindingProcessStrategy;
import at.prilara.oegvat.openid.EidasForBindingProcessStrategy;
import at.prilara.oegvat.openid.UserInterfaceAdapter;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;
import at.prilara.utils.KeyStoreService;

public class BindingClientFactory {
  private final HttpClientBuilder httpClientBuilder;
  private final KeyStoreService keyStoreService;
  private final AppIdService appIdService;
  /**
   * Created in the constructor rather than passed in; the token storage it wraps is not kept as a
   * field of its own.
   */
  private final RevocationService revocationService;
  private final JwtSignatureVerifier jwtSignatureVerifier;
  private final SamlClientFactory samlClientFactory;
  private final ContextAdapter contextAdapter;
  private final UserInterfaceAdapter userInterfaceAdapter;
  private final VdaClientIpcCallback vdaClientIpcCallback;

  public BindingClientFactory(HttpClientBuilder httpClientBuilder,
                              KeyStoreService keyStoreService,
                              AppIdService appIdService,
                              JwtSignatureVerifier jwtSignatureVerifier,
                              SamlClientFactory samlClientFactory,
                              RevocationTokenStorage revocationTokenStorage,
                              ContextAdapter contextAdapter,
                              UserInterfaceAdapter userInterfaceAdapter,
                              VdaClientIpcCallback vdaClientIpcCallback) {
    this.httpClientBuilder = httpClientBuilder;
    this.keyStoreService = keyStoreService;
    this.appIdService = appIdService;
    this.jwtSignatureVerifier = jwtSignatureVerifier;
    this.samlClientFactory = samlClientFactory;
    this.contextAdapter = contextAdapter;
    this.userInterfaceAdapter = userInterfaceAdapter;
    this.vdaClientIpcCallback = vdaClientIpcCallback;
    this.revocationService = new RemoteRevocationService(appIdService, httpClientBuilder,
        jwtSignatureVerifier, revocationTokenStorage);
  }

  /**
   * The empty delegate takes no arguments, so this factory sets no header, help text, strategy or
   * authentication method for it.
   */
  public BindingClient createBindingClient() {
    BindingEmptyDelegate bindingDelegate = new BindingEmptyDelegate();

    return new BindingClient(bindingDelegate, keyStoreService, appIdService, revocationService,
        httpClientBuilder, jwtSignatureVerifier, contextAdapter);
  }

  /**
   * Fixes the MDS delegate to the NO_AUTH header, the default help text and the QR code method;
   * unlike the new-binding clients, no process strategy is built.
   */
  public BindingClient createBindingClientForMdsBinding() {
    BindingMdsDelegate bindingDelegate = new BindingMdsDelegate(samlClientFactory, VdaHeader.NO_AUTH,
          VdaHelpTextHolder.DEFAULT, BindingAuthMethod.QR_CODE);

    return new BindingClient(bindingDelegate, keyStoreService, appIdService, revocationService,
        httpClientBuilder, jwtSignatureVerifier, contextAdapter);
  }

  /**
   * The same header, help text and auth method go into both the process strategy and the
   * BindingDelegate, so the two are configured alike.
   */
  BindingClient createBindingClientForNewBinding(
      VdaHeader vdaHeader, VdaHelpTextHolder vdaHelpText,
      EidasForBindingProcessStrategy.Delegate
          eidasBindingDelegate, BindingAuthMethod authMethod) {
    EidForBindingProcessStrategy bindingProcessStrategy = getBindingProcessStrategy(vdaHeader,
        vdaHelpText, eidasBindingDelegate, authMethod);
    BindingDelegate bindingDelegate = new BindingDelegate(samlClientFactory, vdaHeader,
        vdaHelpText, bindingProcessStrategy, authMethod);
    return new BindingClient(bindingDelegate, keyStoreService, appIdService, revocationService,
        httpClientBuilder, jwtSignatureVerifier, contextAdapter);
  }

  /**
   * Identical to the overload above except that the authentication selection is passed on to the
   * BindingClient constructor.
   */
  BindingClient createBindingClientForNewBinding(
      VdaHeader vdaHeader, VdaHelpTextHolder vdaHelpText,
      EidasForBindingProcessStrategy.Delegate
          eidasBindingDelegate, BindingAuthMethod authMethod, AuthSelection authSelection) {
    EidForBindingProcessStrategy bindingProcessStrategy = getBindingProcessStrategy(vdaHeader,
        vdaHelpText, eidasBindingDelegate, authMethod);
    BindingDelegate bindingDelegate = new BindingDelegate(samlClientFactory, vdaHeader,
        vdaHelpText, bindingProcessStrategy, authMethod);
    return new BindingClient(bindingDelegate, keyStoreService, appIdService,
        revocationService, httpClientBuilder, jwtSignatureVerifier, contextAdapter,
        authSelection);
  }

  /**
   * Only EIDAS yields the eIDAS strategy, which alone receives the eIDAS delegate. Any other
   * method, null included since the check is a reference comparison, falls through to the plain
   * eID strategy, and that delegate is ignored.
   */
  private EidForBindingProcessStrategy getBindingProcessStrategy(
      VdaHeader vdaHeader, VdaHelpTextHolder vdaHelpText, EidasForBindingProcessStrategy.Delegate
      eidasBindingDelegate, BindingAuthMethod authMethod) {
    if(authMethod == BindingAuthMethod.EIDAS) {
      return new EidasForBindingProcessStrategy(true,
          contextAdapter, userInterfaceAdapter, vdaClientIpcCallback, keyStoreService,
          vdaHeader, SignatureButtonLabelHolder.SIGN_SEND, vdaHelpText, authMethod,
          eidasBindingDelegate);
    }
    // Both strategies get true as their first argument and the SIGN_SEND button label, so callers
    // cannot change either through this factory.
    return new EidForBindingProcessStrategy(true,
        contextAdapter, userInterfaceAdapter, vdaClientIpcCallback, keyStoreService,
        vdaHeader, SignatureButtonLabelHolder.SIGN_SEND, vdaHelpText, authMethod);
  }
}
