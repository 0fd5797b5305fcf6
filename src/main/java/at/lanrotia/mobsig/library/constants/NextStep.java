package at.lanrotia.mobsig.library.constants;

/**
 * What follows a successful signature in the fingerprint flow.
 */
public enum NextStep {
    notSpecified,
    pwdResetStart,
    pwdResetChange
}
