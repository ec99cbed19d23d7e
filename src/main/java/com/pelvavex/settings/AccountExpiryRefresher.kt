/*
 * Asks a licence server for this device's expiry state, caches the answer in secure preferences
 * and then refreshes the account popup on the main thread. The invoke method builds an HMAC-signed
 * form POST, parses the JSON reply, stores the offline fields with the check time, and turns the
 * reply into display text through appExpiryText. If the request throws or the response is
 * unsuccessful or has no body, the popup is refreshed with the text the app-expiry view already
 * showed.
 */
package com.pelvavex.settings

import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import com.pelvavex.R
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class AccountExpiryRefresher(
    private val tvDialogAppExpire: TextView?,
    private val macAddress: String,
    private val deviceKey: String,
    private val securePrefs: Ref.ObjectRef<SharedPreferences>,
    private val activity: MainActivity,
    private val tvDialogPlaylistExpire: TextView?,
    private val identityPrefs: SharedPreferences,
    private val btnRefresh: Button?,
) {

    suspend operator fun invoke(coroutineScope: CoroutineScope?) {
        // Seeded from the current view text, so every path that skips the reply keeps the shown
        // value.
        var appExpiryValue: kotlin.String = tvDialogAppExpire?.getText().toString()
        try {
            // One millisecond value serves as the cb query parameter, the timestamp header and
            // part of the signed message, so all three agree.
            val ts = java.lang.System.currentTimeMillis()
            val timestamp = ts.toString()
            val targetUrl =
                "https://license-server.example/api/check_mac.php?cb=$ts"
            // HMAC-SHA256 over "url|timestamp", sent as a lowercase hex signature header
            val message = "$targetUrl|$timestamp"
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            // The key is the UTF-8 bytes of the literal below.
            mac.init(
                javax.crypto.spec.SecretKeySpec(
                    "YOUR_HMAC_SECRET_KEY".toByteArray(
                        kotlin.text.Charsets.UTF_8
                    ), "HmacSHA256"
                )
            )
            val signatureBytes = mac.doFinal(message.toByteArray(kotlin.text.Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits (for example -1 gives "ff"), so the
            // 32-byte HMAC-SHA256 output yields 64 characters.
            val signature =
                signatureBytes.joinToString("") { "%02x".format(it) }
            val formBody = okhttp3.FormBody.Builder()
                .add(
                    "mac_address",
                    macAddress
                )
                .add("device_key", deviceKey)
                .build()
            val request = okhttp3.Request.Builder()
                .url(targetUrl)
                .post(formBody)
                .header("X-Request-Timestamp", timestamp)
                .header("X-Request-Signature", signature)
                .header("Cache-Control", "no-cache")
                .build()
            val client = OkHttpClient.Builder().build()
            // execute() is synchronous and blocks the thread invoke runs on until the reply
            // arrives.
            val response = client.newCall(request).execute()
            val responseBody = response.body
            // A non-2xx status or missing body skips the cache write and leaves appExpiryValue
            // unchanged.
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody.string())
                // Missing fields fall back to an empty string or 0, and a missing status is cached
                // as "inactive".
                val translationKey = json.optString("translation_key", "")
                val remainingDays = json.optInt("remaining_days", 0)
                val expiration = json.optString("expiration", "")
                // apply() persists asynchronously; LAST_NETWORK_CHECK_TIME marks when this
                // successful reply was received.
                securePrefs.element.edit()
                    .putString("OFFLINE_STATUS", json.optString("status", "inactive"))
                    .putInt("OFFLINE_DAYS", remainingDays)
                    .putString("OFFLINE_EXP_STR", expiration)
                    .putString("OFFLINE_TRANS_KEY", translationKey)
                    .putLong(
                        "LAST_NETWORK_CHECK_TIME",
                        java.lang.System.currentTimeMillis()
                    )
                    .apply()
                appExpiryValue = appExpiryText(activity, translationKey, remainingDays, expiration)
            }
        } catch (e: java.lang.Exception) {
            // Network, I/O and JSON errors are logged and swallowed, so the popup refresh below
            // still runs.
            e.printStackTrace()
        }
        // Runs on both the success and failure paths, switching to the main dispatcher because it
        // touches views.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            updateAccountPopup(
                tvDialogAppExpire,
                appExpiryValue,
                tvDialogPlaylistExpire,
                identityPrefs,
                activity,
                btnRefresh
            )
        }
    }
}

/**
 * The app-expiry text of a licence answer, as the account popup shows it.
 */
fun appExpiryText(activity: MainActivity, translationKey: String, remainingDays: Int, expiration: String): String {
    // "status_lifetime" ignores the day count and "status_trial" formats it; any other key,
    // including an empty one, shows the raw expiration unless it is empty or "0". For example, key
    // "", expiration "0" and 12 days gives the status_days text for 12.
    return when (translationKey) {
        "status_lifetime" -> activity.getString(R.string.status_lifetime_text)
        "status_trial" -> activity.getString(
            R.string.status_trial_days,
            remainingDays
        )

        else -> if (expiration.isNotEmpty() && expiration != "0") {
            expiration
        } else {
            activity.getString(R.string.status_days, remainingDays)
        }
    }
}
