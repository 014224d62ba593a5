/*
 * Persists the login tokens and username in private shared preferences. isLoggedIn needs both
 * tokens to be non-blank, and the username plays no part in it.
 */
package de.norrono.schattennetzbrowser.data

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("browser_session", Context.MODE_PRIVATE)
    val mobileToken: String get() = prefs.getString("mobile_token", "") ?: ""
    val browserToken: String get() = prefs.getString("browser_token", "") ?: ""
    val username: String get() = prefs.getString("username", "") ?: ""
    val isLoggedIn: Boolean get() = mobileToken.isNotBlank() && browserToken.isNotBlank()
    /**
     * apply() writes to disk in the background, but the getters see the new values at once.
     */
    fun save(m: String, b: String, u: String) = prefs.edit().putString("mobile_token", m).putString("browser_token", b).putString("username", u).apply()
    fun clear() = prefs.edit().clear().apply()
}
