/*
 * Reports a fixed starting progress of 5 to the callback.
 */
package com.pelvavex.settings

suspend fun reportInitialProgress(onProgress: (Int) -> Unit) = onProgress(5)
