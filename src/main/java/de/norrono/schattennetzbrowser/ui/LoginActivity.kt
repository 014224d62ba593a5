/*
 * Shows the login form, or goes straight to the browser when a session is already stored. A tap
 * checks the fields, then runs ApiClient.login off the main thread with the device name. It saves
 * the returned tokens through SessionManager and opens the browser, and on failure it shows the
 * exception message.
 */
package de.norrono.schattennetzbrowser.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import de.norrono.schattennetzbrowser.R
import de.norrono.schattennetzbrowser.data.ApiClient
import de.norrono.schattennetzbrowser.data.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_login)
        // Returning here leaves the views unbound, because open() has already finished the
        // activity.
        val session = SessionManager(this); if (session.isLoggedIn) { open(); return }
        val id = findViewById<EditText>(R.id.loginInput); val pass = findViewById<EditText>(R.id.passwordInput); val btn = findViewById<Button>(R.id.loginButton); val bar = findViewById<ProgressBar>(R.id.progress); val err = findViewById<TextView>(R.id.errorText)
        btn.setOnClickListener {
            // Only the login is trimmed; the password is sent exactly as typed.
            val login = id.text.toString().trim(); val pw = pass.text.toString()
            if (login.isBlank() || pw.isBlank()) { err.text = "Bitte Zugangsdaten eingeben."; err.visibility = View.VISIBLE; return@setOnClickListener }
            btn.isEnabled = false; bar.visibility = View.VISIBLE
            // The finally block re-enables the button after both success and failure, so a failed
            // attempt can be retried.
            lifecycleScope.launch { try { val r = withContext(Dispatchers.IO) { ApiClient.login(login, pw, Build.MANUFACTURER + " " + Build.MODEL) }; session.save(r.mobileToken, r.browserToken, r.username); open() } catch(e: Exception) { err.text = e.message; err.visibility = View.VISIBLE } finally { btn.isEnabled = true; bar.visibility = View.GONE } }
        }
    }
    /**
     * The clear-task flags drop this screen from the back stack, so pressing Back in the browser
     * does not return to login.
     */
    fun open() { startActivity(Intent(this, BrowserActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
}
