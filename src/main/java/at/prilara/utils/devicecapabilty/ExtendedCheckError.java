/*
 * Called by DeviceCapabilityCheck with the partly filled ExtendedCheckInfo when an extended check
 * step fails.
 */
package at.prilara.utils.devicecapabilty;

public interface ExtendedCheckError {
    void error(ExtendedCheckInfo extendedCheckInfo);
}
