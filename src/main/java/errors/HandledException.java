/*
 * Carries no message; ThirdLoginAuthPresenter tells it apart by its type alone.
 */
package errors;

/**
 * A server error code that the registered error handler has already dealt with.
 */
public class HandledException extends RuntimeException {
    public HandledException() {
        super();
    }
}
