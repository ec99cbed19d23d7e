/*
 * Reports a successful parse with the counter's current value.
 */
package com.pelvavex.settings

import kotlin.jvm.internal.Ref

private suspend fun notifyParseSuccess(
    onComplete: (Boolean, Int, String?) -> Unit,
    count: Ref.IntRef
) {
    // Reads the counter when called; the error argument is null on success.
    onComplete(true, count.element, null)
}
