/*
 * A single mutable slot, null until set; each assignment replaces the handler that was there
 * before.
 */
package locator

import handler.ErrorHandler

/**
 * Hands the current screen's presenter to ApiClient as the handler of server codes.
 */
object ServiceLocator {
    var errorHandler: ErrorHandler? = null
}
