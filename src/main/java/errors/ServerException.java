/*
 * Unchecked, so it can pass through Rx error paths; getCode returns the code exactly as it was
 * given.
 */
package errors;

/**
 * A non-"200" server answer, keeping the server's message and code.
 */
public class ServerException extends RuntimeException {
    private final String code;

    public ServerException(String msg, String code) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
