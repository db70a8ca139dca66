/*
 * Also a NoUpdateException, so callers that catch that type treat this skip as no update.
 */
package errors;

import exception.NoUpdateException;

/**
 * The update check was skipped because the last one is too recent.
 */
public class UpdateNotNeededException extends NoUpdateException {
    public UpdateNotNeededException() {
        super();
    }
}
