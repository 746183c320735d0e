/*
 * Status and code never change after construction; data, error and sub code are set only through
 * the package-private constructor.
 */
package branotia;

/**
 * One request's outcome. Status 0 is success (data holds the answer), 1 is refused by the server
 * (error holds why), 2 no connection, 3 timed out, 4 server failure, 5 an answer that can't be read.
 */
public class ApiResponse {
    private final int status;
    private final int code;
    private Object data;
    private ApiError error;
    private int errorSubCode;

    /**
     * For outcomes without an answer: data and error stay null and the sub code is 0.
     */
    public ApiResponse(int status, int code) {
        this.status = status;
        this.code = code;
    }

    /**
     * Only code in this package, such as ApiClient, builds responses that carry an answer.
     */
    ApiResponse(int status, int code, Object data, ApiError error, int errorSubCode) {
        this(status, code);
        this.data = data;
        this.error = error;
        this.errorSubCode = errorSubCode;
    }

    public int getStatus() {
        return status;
    }

    /** The HTTP status, or the library's own code (100: the request could not be built). */
    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public ApiError getError() {
        return error;
    }

    public int getErrorSubCode() {
        return errorSubCode;
    }
}
