/*
 * Submits credentials through LoginActivity's real widgets and checks the error text, the saved
 * session and the next screen. startApi runs first among the fields, so the app's API base URL is
 * already set when the activity is built; the server is stopped after each test. Network work runs
 * in the background, so tests wait with idleUntil, which pumps the main looper until a condition
 * holds. The session is read through fresh SessionManager instances on the activity's context.
 */
package de.norrono.schattennetzbrowser

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import de.norrono.schattennetzbrowser.data.ApiClient
import de.norrono.schattennetzbrowser.data.SessionManager
import de.norrono.schattennetzbrowser.ui.BrowserActivity
import de.norrono.schattennetzbrowser.ui.LoginActivity
import de.norrono.schattennetzbrowser.ui.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val api = startApi()
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /**
     * A getter, so the view is looked up again at every read.
     */
    private val error get() = login.findViewById<TextView>(R.id.errorText)

    @After
    fun stop() = api.stop()

    /**
     * Fills both fields before clicking, so the click handler sees both values.
     */
    private fun submit(user: String, password: String) {
        login.findViewById<EditText>(R.id.loginInput).setText(user)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun emptyCredentialsAreRefusedBeforeAnyRequest() {
        // An empty password is refused at once, so no wait is needed; the enabled button and
        // hidden progress bar show no request was started.
        submit("anna", "")
        assertEquals("Bitte Zugangsdaten eingeben.", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        assertEquals(View.GONE, login.findViewById<ProgressBar>(R.id.progress).visibility)
    }

    @Test
    fun rightCredentialsSaveTheSessionAndOpenTheBrowser() {
        // The server matches the e-mail or the username exactly, so this login only succeeds if
        // the surrounding spaces are trimmed; the saved name is the account's username, not the
        // e-mail typed.
        submit(" anna@example.org ", "geheim123")
        // The activity finishes once the session is saved and the browser started.
        idleUntil { login.isFinishing }
        assertTrue(SessionManager(login).isLoggedIn)
        assertEquals("anna", SessionManager(login).username)
        assertEquals(BrowserActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        // The server answers 401 with an error field, and that text is shown unchanged.
        submit("anna", "falsch")
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals("Zugangsdaten falsch.", error.text.toString())
        assertFalse(SessionManager(login).isLoggedIn)
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndHereAndOpensTheLogin() {
        submit("anna", "geheim123")
        idleUntil { login.isFinishing }
        // Kept from before logout, to show afterwards that the server no longer accepts it.
        val token = SessionManager(login).browserToken
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.logoutButton).performClick()
        // The old token now gets the server's 401 message as an IllegalStateException, which shows
        // logout reached the server, not just local storage.
        assertEquals("Nicht angemeldet.", assertThrows(IllegalStateException::class.java) { ApiClient.pull(token, "tabs") }.message)
        assertFalse(SessionManager(settings).isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
