/*
 * Reports a failed parse to the callback with a zero count.
 */
package com.pelvavex.settings

private suspend fun notifyParseFailure(
    onComplete: (Boolean, Int, String?) -> Unit,
    e: Exception
) {
    // Uses the localized message first, then the plain message, which may be null.
    onComplete(false, 0, e.localizedMessage ?: e.message)
}
