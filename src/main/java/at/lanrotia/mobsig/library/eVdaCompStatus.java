/*
 * Codes that StatusVDACompOnlineTask reports: valid, not registered, otherwise unknown.
 */
package at.lanrotia.mobsig.library;

public class eVdaCompStatus {

	public static final int VDACOMPSTATUS_UNKNOWN = 0;
	public static final int VDACOMPSTATUS_VALID = 1;
	public static final int VDACOMPSTATUS_NOTREGISTERED = 2;
	
}
