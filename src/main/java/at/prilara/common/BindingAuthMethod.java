/*
 * Lists the three ways a binding can be authenticated: QR code, VDA or eIDAS.
 */
package at.prilara.common;

public enum BindingAuthMethod {
    QR_CODE,
    VDA,
    EIDAS
}
