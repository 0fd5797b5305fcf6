package at.prilara.common.exception.detail;

/**
 * No Device Binding is present yet.
 */
public class BindingDoesNotExistException extends DetailException {

}
