package at.prilara.common.exception.detail;

/**
 * The pin backend or siggenerator detected problems with the key hardware.
 * Device binding can not be performed/validated.
 */
public class DeviceIntegrityException extends DetailException {

}
