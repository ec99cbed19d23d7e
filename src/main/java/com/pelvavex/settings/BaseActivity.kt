/*
 * Gives every screen that extends it a device-based font and density scale and a saved app
 * language, and re-checks an activation licence each time the screen resumes. attachBaseContext
 * runs before onCreate. It reads DEVICE_TYPE and APP_LANGUAGE from plain preferences and builds
 * the configuration context. onCreate records the language in effect, and onResume compares it
 * with the saved one. If they differ the activity is recreated. Otherwise the licence cached in
 * encrypted preferences is checked, and a background coroutine may refresh it through an OkHttp
 * client whose interceptor adds a timestamp and an HMAC-SHA256 signature of "url|timestamp".
 */
package com.pelvavex.settings

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import unnamed.ActivityScopes

/**
 * Base activity: per-device display scaling, app language, activation checks
 * and a pinned OkHttp client that signs every request with HMAC-SHA256.
 */
open class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Plain preferences holding DEVICE_TYPE and APP_LANGUAGE; the licence state lives in the
         * separate encrypted file.
         */
        private const val PREFS_NAME = "TVPLUSPRO_SETTINGS"
        private const val API_SECRET_KEY = "YOUR_API_SECRET_KEY"
        private const val API_DOMAIN = "media-api.example"

        // One HMAC-SHA256 instance per thread
        private val threadLocalMac = object : ThreadLocal<Mac>() {
            // Runs once per thread on its first get(). The interceptor threads and the IO
            // coroutine each use their own Mac, and doFinal resets it so the instance can be
            // reused.
            override fun initialValue(): Mac {
                return Mac.getInstance("HmacSHA256").apply {
                    init(SecretKeySpec(API_SECRET_KEY.toByteArray(), "HmacSHA256"))
                }
            }
        }

        /**
         * Result is lowercase hex, two characters per byte, so the 32-byte digest gives 64
         * characters; on any exception the empty string is returned and the request still goes
         * out.
         */
        private fun generateHmacSha256(data: String): String {
            return try {
                val mac = threadLocalMac.get()
                // A Byte formatted with %02x is shown unsigned: byte -1 gives "ff" and byte 10
                // gives "0a".
                mac?.doFinal(data.toByteArray())?.joinToString("") { "%02x".format(it) } ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Client builder with certificate pinning and an interceptor that adds
         * a timestamp and an HMAC signature of "url|timestamp" to every request.
         */
        fun getSecureHttpClient(): OkHttpClient.Builder {
            // Only connections to API_DOMAIN are pinned; other hosts use the normal certificate
            // checks.
            val certificatePinner = CertificatePinner.Builder()
                .add(API_DOMAIN, "sha256/dHFGozNrwKYjNoqu6EGyIc3qAhyjhtOqTuUiu2yM6+M=")
                .build()

            // Returns the builder rather than a client, so callers may add settings before
            // build(); every build() creates a new client.
            return OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .addInterceptor(Interceptor { chain ->
                    val original = chain.request()
                    val timestamp = System.currentTimeMillis().toString()

                    // The URL's string form includes scheme, host, path and query but not the
                    // body, so two POSTs to one URL with different forms sign the same payload,
                    // e.g. "<url>|<millis>".
                    val payloadToSign = "${original.url}|$timestamp"
                    val hashedSignature = generateHmacSha256(payloadToSign)

                    // header() replaces any header of the same name, so a request that already
                    // carries these two headers is re-signed with this timestamp.
                    val signedRequest = original.newBuilder()
                        .header("X-Request-Timestamp", timestamp)
                        .header("X-Request-Signature", hashedSignature)
                        .build()

                    chain.proceed(signedRequest)
                })
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
        }

        /**
         * Matched against Locale.getDefault().language; any code outside this set makes
         * getSystemLanguage return "en".
         */
        private val SUPPORTED_LANGUAGES = setOf(
            "en", "de", "fr", "ar", "tr", "es", "pl", "it", "nl", "ru", "zh", "hi", "ko",
            "bn", "pt", "ur", "id", "ja", "ha", "pa", "sr", "sq", "sl", "bg", "uk"
        )
    }

    // Encrypted preferences behind an AES-256 master key from the Android Keystore
    internal val securePrefs: SharedPreferences by lazy {
        // Built lazily on first access, which happens in enforceActivationSecurity or the
        // background check, not in attachBaseContext.
        val masterKey = MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            this,
            "TVPLUSPRO_SECURE_PREFS",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Language the screen was created with; onResume compares the saved language against it to
     * decide on recreate().
     */
    private var currentLanguage: String = "en"

    private fun detectDeviceType(context: Context): String {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // A television UI mode or the leanback feature marks a TV, whatever the screen size.
        val isTv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        
        if (isTv) return "tv"
        
        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        // The boundary is inclusive: 600 dp gives "tablet", 599 gives "mobile".
        return if (smallestWidthDp >= 600) "tablet" else "mobile"
    }

    /**
     * Checks the cached activation state and sends the user back to activation
     * when it is no longer valid; starts an online re-check when due.
     */
    private fun enforceActivationSecurity() {
        // Compared by simple class name, so the exemption only holds while these two screens keep
        // these names; without it the activation screen would keep sending itself back to
        // activation.
        val activityName = this::class.java.simpleName
        // Activation and splash screens are exempt
        if (activityName == "ActivationActivity" || activityName == "SplashActivity") return

        try {
            // The defaults "inactive", 0 and "" make an empty store fail licencePasses.
            val offlineStatus = securePrefs.getString("OFFLINE_STATUS", "inactive") ?: "inactive"
            val offlineDays = securePrefs.getInt("OFFLINE_DAYS", 0)
            val translationMode = securePrefs.getString("OFFLINE_TRANS_KEY", "") ?: ""

            // Not active, no days left and not lifetime: back to activation
            if (!licencePasses(offlineStatus, offlineDays, translationMode)) {
                kickToActivation()
                return
            }

            // Lifetime licences skip the online check
            val isLifetime = translationMode == "status_lifetime" || offlineStatus.equals("lifetime", ignoreCase = true)
            // Example: status "active", 30 days, mode "", last check two hours ago gives no online
            // check. The same state with 5 days left checks on every resume.
            if (!isLifetime) {
                val lastNetworkCheck = securePrefs.getLong("LAST_NETWORK_CHECK_TIME", 0L)
                val currentTime = System.currentTimeMillis()
                // 86,400,000 fits in Int before widening to Long.
                val twentyFourHoursInMillis: Long = 24 * 60 * 60 * 1000
                
                // Re-check online for trials, when 7 or fewer days remain, or after 24 hours
                if (translationMode == "status_trial" || offlineDays <= 7 || (currentTime - lastNetworkCheck) >= twentyFourHoursInMillis) {
                    performSilentBackgroundCheck()
                }
            }
        } catch (e: Exception) {
            // A failure to read or decrypt the preferences is handled like a failed licence.
            kickToActivation()
        }
    }

    // The cached state passes when active, with days left, or lifetime
    internal fun licencePasses(offlineStatus: String, offlineDays: Int, translationMode: String) =
        offlineStatus.equals("active", ignoreCase = true) || offlineDays > 0 || translationMode == "status_lifetime" || offlineStatus.equals("lifetime", ignoreCase = true)

    /**
     * Asks the server for the current activation state and caches it.
     */
    internal fun performSilentBackgroundCheck(): Job {
        // Runs on Dispatchers.IO because execute() blocks; the returned Job lets callers wait for
        // or cancel the check.
        return ActivityScopes.scopeOf(this).launch(Dispatchers.IO) {
            try {
                val macAddress = securePrefs.getString("MAC_ADDRESS", "") ?: ""
                val deviceKey = securePrefs.getString("DEVICE_KEY", "") ?: ""
                // Without both stored identifiers no request is made and the cache is left as it
                // is.
                if (macAddress.isEmpty() || deviceKey.isEmpty()) return@launch

                val requestUrl = "https://$API_DOMAIN/check_mac.php"
                val timestamp = System.currentTimeMillis().toString()
                // The client's interceptor later overwrites these two headers with its own
                // timestamp and signature.
                val signature = generateHmacSha256("$requestUrl|$timestamp")

                val formBody = FormBody.Builder()
                    .add("mac_address", macAddress)
                    .add("device_key", deviceKey)
                    .build()

                val request = Request.Builder()
                    .url(requestUrl)
                    .post(formBody)
                    .header("X-Request-Timestamp", timestamp)
                    .header("X-Request-Signature", signature)
                    .header("User-Agent", "TVPlusPro")
                    .header("Cache-Control", "no-cache")
                    .build()

                val client = getSecureHttpClient().build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful && response.body != null) {
                        val responseBody = response.body!!.string()
                        val jsonObject = JSONObject(responseBody)
                        val newStatus = jsonObject.optString("status", "inactive")
                        val newRemainingDays = jsonObject.optInt("remaining_days", 0)
                        // "expiration" is tried first, then "expire_date", then "".
                        val newExpDate = jsonObject.optString("expiration", jsonObject.optString("expire_date", ""))
                        val newTranslationKey = jsonObject.optString("translation_key", "")

                        // Inactive or deleted on the server: clear the cached state and return to activation
                        if (newStatus.equals("inactive", ignoreCase = true) || newStatus.equals("deleted", ignoreCase = true)) {
                        // Removing both status and days makes the next licencePasses fail even if
                        // this screen is never resumed.
                        securePrefs.edit().apply {
                            remove("OFFLINE_STATUS")
                            remove("OFFLINE_DAYS")
                            remove("OFFLINE_EXP_STR")
                            remove("OFFLINE_TRANS_KEY")
                            remove("LAST_NETWORK_CHECK_TIME")
                            apply()
                        }
                            
                            // kickToActivation starts and finishes activities, so it is switched
                            // to the main thread.
                            withContext(Dispatchers.Main) {
                                kickToActivation()
                            }
                            // Leaves the use block so the caching below is skipped.
                            return@use
                         }

                        // Cache the server's answer
                        securePrefs.edit().apply {
                            // Any other status is stored as received; "expired" with 3 days passes
                            // licencePasses on the next resume, while "expired" with 0 days fails
                            // it.
                            putString("OFFLINE_STATUS", newStatus)
                            putInt("OFFLINE_DAYS", newRemainingDays)
                            putString("OFFLINE_EXP_STR", newExpDate)
                            putString("OFFLINE_TRANS_KEY", newTranslationKey)
                            // Restarts the 24-hour window used by enforceActivationSecurity.
                            putLong("LAST_NETWORK_CHECK_TIME", System.currentTimeMillis())
                            apply()
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are ignored; the cached state stays as it is
            }
        }
    }

    /**
     * Runs before onCreate, so preferences are read through newBase; the device type is detected
     * once and then reused from the cache.
     */
    override fun attachBaseContext(newBase: Context) {
        // Scale fonts and density by device type and apply the saved language
        val prefs = newBase.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var deviceType = prefs.getString("DEVICE_TYPE", null)
        if (deviceType == null) {
            deviceType = detectDeviceType(newBase)
            prefs.edit { putString("DEVICE_TYPE", deviceType) }
        }
        
        val systemLang = getSystemLanguage()
        val savedLang = prefs.getString("APP_LANGUAGE", systemLang) ?: systemLang
        // Setting the default locale means that later calls to getSystemLanguage read this saved
        // language, not the device's.
        val locale = Locale(savedLang)
        Locale.setDefault(locale)

        val configuration = android.content.res.Configuration(newBase.resources.configuration)
        val density = newBase.resources.displayMetrics.densityDpi

        // Example: a 480 dpi phone gets 480 × 0.77 = 369.6, which is truncated to 369 dpi, with
        // fontScale 0.77. Any other stored type keeps 1.0.
        val scale = when (deviceType.lowercase()) {
            "tv" -> 0.85f
            "tablet" -> 0.95f
            "mobile" -> 0.77f
            else -> 1.0f
        }
        
        // This replaces the user's system font scale rather than multiplying it.
        configuration.fontScale = scale
        configuration.densityDpi = (density * scale).toInt()

        configuration.setLocale(locale)
        // Languages such as "ar" and "ur" switch layouts to right-to-left.
        configuration.setLayoutDirection(locale)

        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hardware-accelerated rendering for the whole window
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val systemLang = getSystemLanguage()
        currentLanguage = prefs.getString("APP_LANGUAGE", systemLang) ?: systemLang
    }

    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val systemLang = getSystemLanguage()
        val checkLang = prefs.getString("APP_LANGUAGE", systemLang) ?: systemLang

        // recreate() runs attachBaseContext again with the new language; the activation check
        // waits for the resume after recreation.
        if (currentLanguage != checkLang) {
            currentLanguage = checkLang
            this.recreate()
        } else {
            // Activation is checked again on every resume
            enforceActivationSecurity()
        }
    }

    private fun getSystemLanguage(): String {
        val systemLang = Locale.getDefault().language
        return if (SUPPORTED_LANGUAGES.contains(systemLang)) systemLang else "en"
    }

    internal open fun kickToActivation() {
        try {
            val intent = Intent(this, ActivationActivity::class.java).apply {
                // Clearing the task removes all screens beneath, so Back cannot return past
                // activation; the method is open for subclasses to override.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        } catch (e: Exception) { e.printStackTrace() }
    }

    override fun finish() {
        super.finish()
        // Every finish, including the one in kickToActivation, uses a fade transition.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // startActivity(Intent) gets the same fade; other startActivity overloads are not
        // overridden here.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
