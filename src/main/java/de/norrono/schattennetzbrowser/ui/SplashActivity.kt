/*
 * Shows the splash layout for three seconds, then opens the browser if a session is stored or the
 * login screen if not, and finishes.
 */
package de.norrono.schattennetzbrowser.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import de.norrono.schattennetzbrowser.R
import de.norrono.schattennetzbrowser.data.SessionManager

class SplashActivity : AppCompatActivity() {
    private val h=Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?){super.onCreate(savedInstanceState);setContentView(R.layout.activity_splash);h.postDelayed({startActivity(Intent(this,if(SessionManager(this).isLoggedIn)BrowserActivity::class.java else LoginActivity::class.java));finish()},3000)}
    /**
     * Removing pending callbacks keeps a destroyed splash from still starting the next screen.
     */
    override fun onDestroy(){h.removeCallbacksAndMessages(null);super.onDestroy()}
}
