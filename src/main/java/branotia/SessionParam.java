/*
 * Holds one name and value pair, both set once in the constructor and only read afterwards.
 */
package branotia;

/** One named fact about the device or its keys, sent with a request as "session_params". */
public class SessionParam {
    private final String name;
    private final String value;

    public SessionParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
