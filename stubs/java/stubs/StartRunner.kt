// The start runner: starts the program in its host, Robolectric, as a device would. It installs
// the stand-ins, starts the launcher activity that the manifest names, follows each activity that
// is started, and prints the screen it reaches with its visible texts. It writes no licence state.
// Run by the README's start command; kept out of the normal test run by its name.
package stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartRunner {

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        StubServers.start()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("START: ${screen.simpleName}")
            intent = settle(activity)
        }
        println("SCREEN: ${activity!!::class.java.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    // Lets time pass on the main looper while background work runs; returns the next started screen
    private fun settle(activity: Activity): Intent? {
        repeat(40) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS)
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
