/*
 * Changes settings by clicking SettingsActivity's controls and reads the results from the same
 * preference store the tests seed. The settings screen is built lazily, so preferences set at the
 * start of a test are what its switches show when it opens. The switch test keeps a
 * BrowserActivity paused while the settings change and resumes it, checking that the WebView takes
 * the new values on resume. The sync and Orbot buttons are checked through the next started
 * intent.
 */
package de.norrono.schattennetzbrowser

import android.webkit.WebView
import android.widget.Button
import android.widget.Switch
import de.norrono.schattennetzbrowser.data.BrowserPreferences
import de.norrono.schattennetzbrowser.ui.BrowserActivity
import de.norrono.schattennetzbrowser.ui.SettingsActivity
import de.norrono.schattennetzbrowser.ui.SyncActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val prefs = BrowserPreferences(RuntimeEnvironment.getApplication())
    private val settings by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    private fun click(id: Int) = settings.findViewById<android.view.View>(id).performClick()

    @Test
    fun aSwitchWritesItsPreferenceAndTheBrowserAppliesItOnReturn() {
        val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        val web = browser.get().findViewById<WebView>(R.id.webView)
        // JavaScript starts enabled, so one click on its switch turns it off.
        assertTrue(web.settings.javaScriptEnabled)
        // Pausing before the change and resuming after mirrors leaving the browser for settings
        // and coming back.
        browser.pause()
        click(R.id.javascriptSwitch); click(R.id.safeBrowsingSwitch)
        assertFalse(prefs.javascript)
        browser.resume()
        assertFalse(web.settings.javaScriptEnabled)
        assertFalse(web.settings.safeBrowsingEnabled)
    }

    @Test
    fun anonymityForcesStorageOffAndThirdPartyBlockingOn() {
        // Every storage flag on and blocking off, set before the screen is built so the switches
        // show these values.
        prefs.saveHistory = true; prefs.saveCookies = true; prefs.savePasswords = true; prefs.saveForms = true; prefs.saveDownloads = true; prefs.blockThirdParty = false
        // Turning anonymity on also writes the five saving flags off and third-party blocking on.
        click(R.id.anonymitySwitch)
        assertTrue(prefs.anonymityMode)
        assertEquals(listOf(false, false, false, false, false, true),
            listOf(prefs.saveHistory, prefs.saveCookies, prefs.savePasswords, prefs.saveForms, prefs.saveDownloads, prefs.blockThirdParty))
    }

    @Test
    fun clearDataEmptiesTheListsButKeepsTheSecuritySettings() {
        prefs.saveBookmarks(listOf("https://a.example/")); prefs.saveHistory(listOf("https://b.example/")); prefs.saveHistory = true
        prefs.javascript = false; prefs.safeBrowsing = false; prefs.anonymityMode = true
        // Clearing empties bookmarks and history and turns history saving off, but leaves
        // JavaScript, Safe Browsing and anonymity as they were.
        settings.findViewById<Button>(R.id.clearButton).performClick()
        assertEquals(emptyList<String>(), prefs.bookmarks() + prefs.history())
        assertFalse(prefs.saveHistory)
        assertEquals(listOf(false, false, true), listOf(prefs.javascript, prefs.safeBrowsing, prefs.anonymityMode))
    }

    @Test
    fun syncAndOrbotOpen() {
        click(R.id.syncButton)
        assertEquals(SyncActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // The button starts whatever launcher activity the package manager finds for that package,
        // so one is registered first.
        installApp("org.torproject.android")
        click(R.id.orbotButton)
        assertEquals("org.torproject.android", shadowOf(settings).nextStartedActivity.component!!.packageName)
    }
}
