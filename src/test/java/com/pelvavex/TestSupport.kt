package com.pelvavex

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStandIn
import java.util.concurrent.TimeUnit

/** What the tests share: the device's keystore stand-in, the licence state, waiting, and the activities that play. */
object TestSupport {

    private val players = mutableListOf<ActivityController<*>>()

    /** Starts an activity that plays streams; [closePlayers] destroys it after the test. */
    fun <T : Activity> play(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { players += it }

    /** Destroys every activity [play] started, so no player runs on past its test. */
    fun closePlayers() {
        players.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        players.clear()
    }

    fun securePrefs(): SharedPreferences {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            app, "TVPLUSPRO_SECURE_PREFS", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /** Writes a licence state as the licence server's answer would; tests begin behind the check. */
    fun writeLicence(status: String = "active", days: Int = 30) {
        securePrefs().edit().putString("OFFLINE_STATUS", status).putInt("OFFLINE_DAYS", days)
            .putLong("LAST_NETWORK_CHECK_TIME", System.currentTimeMillis()).commit()
    }

    /** WorkManager is a process-wide singleton: each test's application gets its own. */
    fun freshWorkManager() {
        val config = androidx.work.Configuration.Builder().build()
        androidx.work.impl.WorkManagerImpl.setDelegate(
            androidx.work.impl.WorkManagerImpl(RuntimeEnvironment.getApplication(), config,
                androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.taskExecutor))
        )
    }

    /** Runs the main looper, its clock going on, until the condition holds while background work runs. */
    fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached in $seconds s")
    }
}

/** The view under this one whose text is exactly [text] (buttons built in code have no id). */
fun android.view.View.withText(text: String): android.view.View? = when {
    this is android.widget.TextView && this.text.toString() == text -> this
    this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** The first PlayerView under this view: each engine puts one, showing its player, in its container. */
fun android.view.View.playerView(): androidx.media3.ui.PlayerView? = when (this) {
    is androidx.media3.ui.PlayerView -> this
    is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).playerView() }
    else -> null
}
