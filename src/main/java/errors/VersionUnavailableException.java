/*
 * Unchecked and holding only a message; unlike ServerException, it keeps no code.
 */
package errors;

/**
 * The server answered code "2000": the running version may no longer be used.
 */
public class VersionUnavailableException extends RuntimeException {
    public VersionUnavailableException(String message) {
        super(message);
    }
}
