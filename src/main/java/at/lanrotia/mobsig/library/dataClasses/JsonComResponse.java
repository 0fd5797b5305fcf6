/*
 * Holds a success flag and response text, defaulting to failure with none.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class JsonComResponse {
	public boolean success = false;
	public String response = null;
}
