/*
 * Runnable that passes the fixed newUrl to the callback when run.
 */
package com.pelvavex.live

class PrivacyUrlDelivery(
    private val callback: (String?) -> Unit,
    private val newUrl: String
) : Runnable {

    override fun run() {
        callback(newUrl)
    }
}
