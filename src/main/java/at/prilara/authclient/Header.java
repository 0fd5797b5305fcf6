package at.prilara.authclient;

/**
 * One HTTP request header as a name and value pair.
 */
public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
