/*
 * Binds each browser preference switch to BrowserPreferences and adds buttons for Orbot, sync,
 * clearing data and logout. Turning on anonymity mode forces the storage switches off and
 * third-party blocking on. It also wipes cookies, web storage and cache, then recreates the screen
 * so every switch shows the new values.
 */
package de.norrono.schattennetzbrowser.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.norrono.schattennetzbrowser.R
import de.norrono.schattennetzbrowser.data.ApiClient
import de.norrono.schattennetzbrowser.data.BrowserPreferences
import de.norrono.schattennetzbrowser.data.SessionManager

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_settings)
        val p = BrowserPreferences(this)
        bindSwitch(R.id.historySwitch, { p.saveHistory }, { p.saveHistory = it })
        bindSwitch(R.id.cookiesSwitch, { p.saveCookies }, { p.saveCookies = it })
        bindSwitch(R.id.passwordsSwitch, { p.savePasswords }, { p.savePasswords = it })
        bindSwitch(R.id.formSwitch, { p.saveForms }, { p.saveForms = it })
        bindSwitch(R.id.downloadSwitch, { p.saveDownloads }, { p.saveDownloads = it })
        bindSwitch(R.id.javascriptSwitch, { p.javascript }, { p.javascript = it })
        bindSwitch(R.id.safeBrowsingSwitch, { p.safeBrowsing }, { p.safeBrowsing = it })
        bindSwitch(R.id.blockThirdPartySwitch, { p.blockThirdParty }, { p.blockThirdParty = it })
        // Anonymity does not go through bindSwitch because turning it on also changes other
        // preferences.
        val anonymityInput = findViewById<Switch>(R.id.anonymitySwitch)
        anonymityInput.isChecked = p.anonymityMode
        anonymityInput.setOnCheckedChangeListener { _, checked ->
            p.anonymityMode = checked
            // Turning the mode off only clears its flag; the other preferences keep the values
            // forced here.
            if (checked) {
                p.saveHistory = false
                p.saveCookies = false
                p.savePasswords = false
                p.saveForms = false
                p.saveDownloads = false
                p.blockThirdParty = true
                android.webkit.CookieManager.getInstance().removeAllCookies(null)
                android.webkit.CookieManager.getInstance().flush()
                android.webkit.WebStorage.getInstance().deleteAllData()
                // A WebView's cache is shared across the app, so clearing it through this
                // throwaway instance clears it for every WebView.
                android.webkit.WebView(this).clearCache(true)
                Toast.makeText(this, "Anonymitätsmodus aktiv – lokale Spuren werden minimiert", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Anonymitätsmodus deaktiviert", Toast.LENGTH_SHORT).show()
            }
            // recreate() rebuilds the activity so the switches bound above reread the forced
            // values; without it they would still show the old state.
            recreate()
        }
        findViewById<Button>(R.id.orbotButton).setOnClickListener { openOrbot() }
        findViewById<Button>(R.id.syncButton).setOnClickListener { startActivity(Intent(this, SyncActivity::class.java)) }
        // Calls clearAll and removes WebView cookies and storage, but leaves the session alone, so
        // the user stays logged in.
        findViewById<Button>(R.id.clearButton).setOnClickListener { p.clearAll(); android.webkit.CookieManager.getInstance().removeAllCookies(null); android.webkit.WebStorage.getInstance().deleteAllData(); Toast.makeText(this, "Lokale Browserdaten gelöscht", Toast.LENGTH_SHORT).show() }
        // The logout call reads the browser token before clear() empties it. The clear-task flags
        // then leave the login screen as the only activity.
        findViewById<Button>(R.id.logoutButton).setOnClickListener { val s = SessionManager(this); ApiClient.logout(s.browserToken); s.clear(); startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
    }
    /**
     * Sets the checked state before attaching the listener, so loading the stored value does not
     * write it back; later toggles write through the setter.
     */
    private fun bindSwitch(
    id: Int,
    get: () -> Boolean,
    set: (Boolean) -> Unit
) {

    val s = findViewById<Switch>(id)

    s.isChecked = get()

    s.setOnCheckedChangeListener { _, value ->
        set(value)
    }
}

    private fun openOrbot() {
        val pm = packageManager
        // A non-null launch intent means Orbot is installed; the dialog then explains the VPN
        // setup to do there.
        val launch = pm.getLaunchIntentForPackage("org.torproject.android")
        if (launch != null) {
            startActivity(launch)
            AlertDialog.Builder(this).setTitle("Orbot/Tor").setMessage("Aktiviere in Orbot den VPN-Modus und wähle den SCHATTENNETZ Browser aus. Danach läuft der Browser-Verkehr über Tor.").setPositiveButton("OK", null).show()
            return
        }
        // Fall back to the web store page when no market app handles the link
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.torproject.android")))
        } catch (_: Throwable) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.torproject.android")))
        }
    }
}
