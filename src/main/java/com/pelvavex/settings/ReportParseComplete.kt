/*
 * Reports progress 100, then calls onComplete with true, 3 and null, in that order.
 */
package com.pelvavex.settings

suspend fun reportParseComplete(onProgress: (Int) -> Unit, onComplete: (Boolean, Int, String?) -> Unit) { onProgress(100); onComplete(true, 3, null) }
