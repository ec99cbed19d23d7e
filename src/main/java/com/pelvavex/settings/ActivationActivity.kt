package com.pelvavex.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import java.security.SecureRandom
import kotlinx.coroutines.launch

/**
 * Licence screen: makes the device's MAC-style id and key once, asks the licence server and
 * lets the user go on only while the cached licence state passes.
 */
class ActivationActivity : BaseActivity() {

    private lateinit var tvStatus: TextView
    private lateinit var btnContinue: Button
    private var refusedByServer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        supportActionBar?.hide()
        tvStatus = findViewById(R.id.tv_subscription_status)
        btnContinue = findViewById(R.id.btn_continue)

        try {
            val random = SecureRandom()
            val macAddress = securePrefs.getString("MAC_ADDRESS", null) ?: ByteArray(6).let { bytes ->
                random.nextBytes(bytes)
                // Locally administered, unicast
                bytes[0] = ((bytes[0].toInt() and 0xFC) or 0x02).toByte()
                bytes.joinToString(":") { "%02X".format(it) }
            }.also { securePrefs.edit { putString("MAC_ADDRESS", it) } }
            val deviceKey = securePrefs.getString("DEVICE_KEY", null)
                ?: (100000 + random.nextInt(900000)).toString().also { securePrefs.edit { putString("DEVICE_KEY", it) } }
            findViewById<TextView>(R.id.tv_mac_address_value).text = macAddress
            findViewById<TextView>(R.id.tv_device_key_value).text = deviceKey
        } catch (e: Exception) {
            // No keystore: nothing can be kept, and the check below refuses
        }

        btnContinue.setOnClickListener { if (cachedStatePasses()) openPlaylists() else checkLicence() }
        checkLicence()
    }

    private fun cachedStatePasses(): Boolean = try {
        licencePasses(
            securePrefs.getString("OFFLINE_STATUS", "inactive") ?: "inactive",
            securePrefs.getInt("OFFLINE_DAYS", 0),
            securePrefs.getString("OFFLINE_TRANS_KEY", "") ?: ""
        )
    } catch (e: Exception) {
        false
    }

    /** Asks the server as the silent re-check does, then shows whether the cached state passes. */
    private fun checkLicence() {
        refusedByServer = false
        tvStatus.text = getString(R.string.status_checking)
        btnContinue.isEnabled = false
        lifecycleScope.launch {
            performSilentBackgroundCheck().join()
            val passes = cachedStatePasses()
            tvStatus.text = getString(
                when {
                    passes -> R.string.mac_activated_msg
                    refusedByServer -> R.string.status_mac_expired
                    else -> R.string.status_failed_try_again
                }
            )
            btnContinue.text = getString(if (passes) R.string.btn_continue else R.string.btn_try_again)
            btnContinue.isEnabled = true
        }
    }

    private fun openPlaylists() {
        startActivity(Intent(this, PlaylistsActivity::class.java).apply {
            putExtra("MAC_ADDRESS", securePrefs.getString("MAC_ADDRESS", null))
            putExtra("DEVICE_KEY", securePrefs.getString("DEVICE_KEY", null))
        })
    }

    // The server's refusal is shown here rather than restarting this screen
    override fun kickToActivation() {
        refusedByServer = true
    }
}
