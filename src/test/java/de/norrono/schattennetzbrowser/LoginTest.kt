package de.norrono.schattennetzbrowser

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import de.norrono.schattennetzbrowser.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun submit(user: String, password: String) {
        login.findViewById<EditText>(R.id.loginInput).setText(user)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun emptyCredentialsAreRefusedBeforeAnyRequest() {
        submit("anna", "")
        val error = login.findViewById<TextView>(R.id.errorText)
        assertEquals("Bitte Zugangsdaten eingeben.", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        assertEquals(View.GONE, login.findViewById<ProgressBar>(R.id.progress).visibility)
    }
}
