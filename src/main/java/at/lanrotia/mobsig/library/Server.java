package at.lanrotia.mobsig.library;

/**
 * This class holds the different servers for the UI to choose which one to use.
 * 
 */
public class Server {
	/**
	 * RegistrationActivity compares the "server" extra against these exact strings and rejects any
	 * other value.
	 */
	public static final String TEST = "test1.signing-service.example";
	public static final String ACCEPTANCE = "acceptance.signing-service.example";
	public static final String PRODUCTION = "signing-service.example";
	public static final String AUTOMATIC = "automatic";
}
