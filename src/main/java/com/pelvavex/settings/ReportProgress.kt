/*
 * Forwards the given progress value unchanged to the onProgress callback.
 */
package com.pelvavex.settings

suspend fun reportProgress(onProgress: (Int) -> Unit, currentProg: Int) = onProgress(currentProg)
