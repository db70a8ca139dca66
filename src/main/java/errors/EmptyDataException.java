/*
 * Unchecked, holding only the message it is built with and no code.
 */
package errors;

/**
 * A "200" response that carries no data.
 */
public class EmptyDataException extends RuntimeException {
    public EmptyDataException(String message) {
        super(message);
    }
}
