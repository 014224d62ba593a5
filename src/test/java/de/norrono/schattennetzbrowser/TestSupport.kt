package de.norrono.schattennetzbrowser

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import de.norrono.schattennetzbrowser.stubs.BrowserApiServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Lets work that lifecycleScope sends to Dispatchers.IO come back, in a bounded wait. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    assertTrue(done())
}

/** Installs another app with a launcher activity, as the app finds it through its launch intent. */
fun installApp(pkg: String) {
    val component = ComponentName(pkg, "$pkg.Main")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
        addActivityIfNotPresent(component)
        addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

/** Starts the browser API stand-in on a free port and points the app at it. */
fun startApi(): BrowserApiServer = BrowserApiServer(listOf(BrowserApiServer.Account("anna", "geheim123", "anna@example.org"))).start()
    .also { System.setProperty("schattennetz.api", it.url) }
