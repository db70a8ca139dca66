/*
 * An unchecked base with no message; ResponseException and UpdateNotNeededException both extend
 * it.
 */
package exception;

/**
 * The update check ended without a newer package to offer.
 */
public class NoUpdateException extends RuntimeException {
    public NoUpdateException() {
        super();
    }
}
