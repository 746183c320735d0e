/*
 * Holds the server's error code; ApiClient uses -1 when none is given.
 */
package branotia;

/** The server's reason for refusing a request. */
public class ApiError {
    private final int code;

    public ApiError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
