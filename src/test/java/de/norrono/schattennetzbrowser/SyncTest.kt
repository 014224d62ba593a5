/*
 * Logs in with ApiClient while the fields are set up, saves the tokens, and only then builds
 * SyncActivity, so the screen starts with a session. Each action clears the status text, types the
 * sync password, clicks a button and waits until a status appears, which marks the end of the
 * background work. An upload is checked by wiping local data and downloading it again, and a
 * refused upload by pulling straight from the server with the saved token.
 */
package de.norrono.schattennetzbrowser

import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import de.norrono.schattennetzbrowser.data.ApiClient
import de.norrono.schattennetzbrowser.data.BrowserPreferences
import de.norrono.schattennetzbrowser.data.SessionManager
import de.norrono.schattennetzbrowser.ui.SyncActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val api = startApi()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BrowserPreferences(app)
    /**
     * Logs in on the test thread and saves the session before the activity is created; the token
     * is kept for direct pulls.
     */
    private val token = ApiClient.login("anna", "geheim123", "test").also { SessionManager(app).save(it.mobileToken, it.browserToken, it.username) }.browserToken
    private val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
    private val status get() = sync.findViewById<TextView>(R.id.statusText).text.toString()

    @After
    fun stop() = api.stop()

    private fun run(button: Int, password: String, until: (String) -> Boolean) {
        // Clearing first means the wait can't be met by the previous run's message.
        sync.findViewById<TextView>(R.id.statusText).text = ""
        sync.findViewById<EditText>(R.id.syncPassword).setText(password)
        sync.findViewById<Button>(button).performClick()
        idleUntil { until(status) }
    }

    @Test
    fun uploadThenDownloadBringsListsAndSettingsBack() {
        // All four categories are switched on, so each is uploaded and then restored.
        listOf(R.id.syncBookmarks, R.id.syncHistory, R.id.syncSettings, R.id.syncTabs).forEach { sync.findViewById<Switch>(it).isChecked = true }
        prefs.saveBookmarks(listOf("https://b.example/")); prefs.saveHistory(listOf("https://h1.example/", "https://h2.example/"))
        // These two settings get values the checks expect back after clearAll and the download.
        prefs.saveTabs(listOf("https://t.example/")); prefs.saveHistory = true; prefs.blockThirdParty = false
        run(R.id.uploadButton, "sync-passwort") { it.isNotEmpty() }
        assertEquals("Verschlüsseltes Backup erfolgreich gespeichert.", status)

        // Local data is wiped, so anything found afterwards came from the server backup.
        prefs.clearAll()
        // A wrong sync password fails to decrypt and the status starts with the error prefix.
        run(R.id.downloadButton, "falsches-passwort") { it.isNotEmpty() }
        assertTrue(status, status.startsWith("Fehler: "))
        run(R.id.downloadButton, "sync-passwort") { it.isNotEmpty() }
        assertEquals("Backup erfolgreich entschlüsselt und übernommen.", status)
        assertEquals(listOf("https://b.example/"), prefs.bookmarks())
        assertEquals(listOf("https://h1.example/", "https://h2.example/"), prefs.history())
        assertEquals(listOf("https://t.example/"), prefs.tabs())
        // Settings are restored along with the lists.
        assertTrue(prefs.saveHistory)
        assertFalse(prefs.blockThirdParty)
    }

    @Test
    fun aShortPasswordIsRefusedAndNothingIsSent() {
        sync.findViewById<Switch>(R.id.syncBookmarks).isChecked = true
        // Four characters is below the eight the screen requires.
        run(R.id.uploadButton, "kurz") { it.isNotEmpty() }
        assertEquals("Das Sync-Passwort muss mindestens 8 Zeichen lang sein.", status)
        // Nothing was stored for bookmarks, so the refused upload never reached the server.
        assertNull(ApiClient.pull(token, "bookmarks"))
    }
}
