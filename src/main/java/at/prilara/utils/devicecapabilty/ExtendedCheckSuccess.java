/*
 * Called by DeviceCapabilityCheck after the attestation step, the last extended check, passes.
 */
package at.prilara.utils.devicecapabilty;

public interface ExtendedCheckSuccess {
    void success(ExtendedCheckInfo extendedCheckInfo);
}
