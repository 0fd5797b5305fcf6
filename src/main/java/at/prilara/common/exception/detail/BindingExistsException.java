package at.prilara.common.exception.detail;

/**
 * Device Binding already present.
 */
public class BindingExistsException extends DetailException {

}
