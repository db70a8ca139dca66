/*
 * BasePresenter implements this and declines every code unless a subclass overrides it.
 */
package handler;

/**
 * Gets the server's non-success codes first; true means the code was handled here.
 */
public interface ErrorHandler {

    boolean handleError(String code, String msg, boolean flag);
}
