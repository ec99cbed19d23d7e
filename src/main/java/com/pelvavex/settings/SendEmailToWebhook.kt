/*
 * Posts an email address and a fixed source tag as JSON to the given URL, using a client derived
 * from the activity's httpClient with 30-second connect and read timeouts. The outcome is reported
 * on the main thread. The progress dialog is dismissed on every path, but the caller's dialog
 * closes only on a successful response, so the user can try again after a failure.
 */
package com.pelvavex.settings

import android.app.AlertDialog
import android.app.Dialog
import android.widget.Toast
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

suspend fun SettingsActivity.sendEmailToWebhook(
    webhookUrl: String,
    email: String,
    progressDialog: AlertDialog,
    dialog: Dialog
) {
    try {
        val json = JSONObject()
        json.put("email", email)
        json.put("source", "TV_Plus_Pro_PlayStore")

        val mediaType = "application/json".toMediaTypeOrNull()
        val body = json.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url(webhookUrl)
            .post(body)
            .build()

        // 30 seconds timeout
        val customClient = httpClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // execute() blocks, so this must run off the main thread; use closes the response once the
        // UI work is done.
        customClient.newCall(request).execute().use { response ->
            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    Toast.makeText(this@sendEmailToWebhook, getString(R.string.subscribed_success), Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                } else {
                    Toast.makeText(this@sendEmailToWebhook, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        // Any exception lands here with a network error toast, including a timeout or a URL that
        // Request.Builder rejects.
        withContext(Dispatchers.Main) {
            progressDialog.dismiss()
            Toast.makeText(this@sendEmailToWebhook, getString(R.string.network_error), Toast.LENGTH_SHORT).show()
        }
    }
}
