package de.norrono.schattennetzbrowser

import android.app.Activity
import de.norrono.schattennetzbrowser.data.SessionManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start: does what Android's launcher does. It asks the PackageManager for the app's
 * launch intent, starts that activity, lets the splash delay pass and opens the screen that the
 * splash starts, then prints which screen opened. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun launch(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        val opened = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println("Geöffneter Bildschirm: ${opened.javaClass.simpleName}")
        return opened
    }

    @Test
    fun withoutSessionTheLoginOpens() = assertEquals("LoginActivity", launch().javaClass.simpleName)

    @Test
    fun withSessionTheBrowserOpens() {
        SessionManager(app).save("mobile", "browser", "anna")
        assertEquals("BrowserActivity", launch().javaClass.simpleName)
    }
}
