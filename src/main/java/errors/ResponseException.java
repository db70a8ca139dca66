/*
 * A NoUpdateException, so a single catch of that type also covers this case.
 */
package errors;

import exception.NoUpdateException;

/**
 * The update check answered with a non-"200" code or without data, i.e. no newer package.
 */
public class ResponseException extends NoUpdateException {
    public ResponseException() {
        super();
    }
}
