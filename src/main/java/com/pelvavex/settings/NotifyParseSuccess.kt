package com.pelvavex.settings

import kotlin.jvm.internal.Ref.IntRef as IntCounterRef

private suspend fun notifyParseSuccess(
    onComplete: (Boolean, Int, String?) -> Unit,
    count: IntCounterRef
) {
    // Reports the counter's value as read now, with a null error message.
    onComplete(true, count.element, null)
}
