/*
 * Robolectric tests of start-up and licensing: the splash screen hands over to activation, which
 * creates and stores the device MAC and key once. The activation status and button are checked
 * with and without a cached licence when the server cannot be reached. Before each test, the
 * in-memory keystore provider is installed; it adds itself only if absent, so keys in its static
 * map survive from test to test in one JVM. The licence gate in BaseActivity is tested through
 * GatedScreen, and the last test checks the font scale and locale a screen gets from saved
 * preferences.
 */
package com.pelvavex.settings

import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.pelvavex.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import com.pelvavex.TestSupport.waitUntil
import com.pelvavex.TestSupport.writeLicence
import stubs.AndroidKeyStoreStandIn
import java.util.concurrent.TimeUnit

/** A plain screen behind the licence gate, as every screen but activation and splash is. */
class GatedScreen : BaseActivity()

@RunWith(RobolectricTestRunner::class)
class StartAndLicenceTest {

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * A new activation screen on each call; calling it twice is how the once-only id test gets two
     * instances.
     */
    private fun activation() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    private fun ActivationActivity.status() = findViewById<TextView>(R.id.tv_subscription_status).text.toString()

    /**
     * True for any text other than the checking message, including an empty status.
     */
    private fun ActivationActivity.settled() = status() != getString(R.string.status_checking)

    @Test
    fun splashOpensActivationWhichShowsTheDeviceIdAndKey() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs main-thread tasks due within the next 1500 ms, so the splash screen's delayed start
        // fires.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Activation is built from the very intent the splash screen started.
        val screen = Robolectric.buildActivity(ActivationActivity::class.java, next).setup().get()
        val mac = screen.findViewById<TextView>(R.id.tv_mac_address_value).text.toString()
        // Six pairs of uppercase hex digits joined by colons. The MAC itself is the failure
        // message.
        assertTrue(mac, mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertEquals(mac, screen.securePrefs.getString("MAC_ADDRESS", null))
        assertEquals(screen.findViewById<TextView>(R.id.tv_device_key_value).text.toString(), screen.securePrefs.getString("DEVICE_KEY", null))
    }

    @Test
    fun theDeviceIdAndKeyAreMadeOnce() {
        val first = activation()
        // The second screen must reuse the values the first stored in secure prefs rather than
        // create new ones.
        val second = activation()
        for (id in listOf(R.id.tv_mac_address_value, R.id.tv_device_key_value)) {
            assertEquals(first.findViewById<TextView>(id).text.toString(), second.findViewById<TextView>(id).text.toString())
        }
    }

    @Test
    fun anUnreachableServerWithNoStateIsRefusedAndRetryAsksAgain() {
        val screen = activation()
        waitUntil { screen.settled() }
        val button = screen.findViewById<Button>(R.id.btn_continue)
        assertEquals(screen.getString(R.string.status_failed_try_again), screen.status())
        assertEquals(screen.getString(R.string.btn_try_again), button.text.toString())

        // The retry asks again and shows the answer anew
        screen.findViewById<TextView>(R.id.tv_subscription_status).text = ""
        button.performClick()
        waitUntil { screen.settled() && screen.status().isNotEmpty() }
        assertEquals(screen.getString(R.string.status_failed_try_again), screen.status())
    }

    @Test
    fun aPassingCachedStateLetsTheUserContinueWhenTheServerIsUnreachable() {
        // Stores a cached licence. Its second argument reappears as OFFLINE_DAYS in the gate test.
        writeLicence("active", 3)
        val screen = activation()
        waitUntil { screen.settled() }
        assertEquals(screen.getString(R.string.mac_activated_msg), screen.status())
        val button = screen.findViewById<Button>(R.id.btn_continue)
        assertEquals(screen.getString(R.string.btn_continue), button.text.toString())

        button.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(PlaylistsActivity::class.java.name, next.component!!.className)
        // The MAC stored in secure prefs is passed on to the playlists screen as an extra.
        assertEquals(screen.securePrefs.getString("MAC_ADDRESS", null), next.getStringExtra("MAC_ADDRESS"))
    }

    @Test
    fun theGateSendsAScreenWithoutLicenceToActivation() {
        val screen = Robolectric.buildActivity(GatedScreen::class.java).setup().get()
        // With no licence, the gate starts activation and finishes the screen.
        assertEquals(ActivationActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theGateKeepsALicensedScreenAndItsStateThroughTheSilentRecheck() {
        writeLicence("active", 3)
        val screen = Robolectric.buildActivity(GatedScreen::class.java).setup().get()
        // Gives the background recheck real time to run, then runs what it posted. The screen must
        // stay open and keep the cached OFFLINE_DAYS of 3.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertFalse(screen.isFinishing)
        assertEquals(3, screen.securePrefs.getInt("OFFLINE_DAYS", 0))
    }

    @Test
    fun screensAreScaledByDeviceTypeAndShownInTheSavedLanguage() {
        val app = RuntimeEnvironment.getApplication()
        // Written before any screen exists, so the splash screen reads them when it is created.
        app.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_TYPE", "tv").putString("APP_LANGUAGE", "de").commit()
        val screen = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val config = screen.resources.configuration
        // A tv device type must give a font scale of 0.85, within 0.001.
        assertEquals(0.85f, config.fontScale, 0.001f)
        assertEquals("de", config.locales[0].language)
    }
}
