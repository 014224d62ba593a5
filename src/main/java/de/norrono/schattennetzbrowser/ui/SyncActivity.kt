/*
 * Lets the user back up or restore selected browser data through the server, encrypting each
 * category with a password they type in. The two buttons wired in onCreate both call sync. For
 * each checked category, sync either exports the data to JSON, encrypts it and pushes it, or pulls
 * it, decrypts it and imports it into BrowserPreferences. Network and crypto work runs on the IO
 * dispatcher, and the status text is set once the whole batch finishes or fails.
 */
package de.norrono.schattennetzbrowser.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import de.norrono.schattennetzbrowser.R
import de.norrono.schattennetzbrowser.data.ApiClient
import de.norrono.schattennetzbrowser.data.BrowserPreferences
import de.norrono.schattennetzbrowser.data.SessionManager
import de.norrono.schattennetzbrowser.security.CryptoBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SyncActivity : AppCompatActivity() {
  private lateinit var browserPreferences: BrowserPreferences
  private lateinit var sessionManager: SessionManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_sync)
    browserPreferences = BrowserPreferences(this)
    sessionManager = SessionManager(this)
    findViewById<Button>(R.id.uploadButton).setOnClickListener { sync(upload = true) }
    findViewById<Button>(R.id.downloadButton).setOnClickListener { sync(upload = false) }
  }

  /**
   * Categories come out in switch order. "passwords" has no branch in exportCategory or
   * importCategory, so an upload sends an empty items array and a download of it is ignored.
   */
  private fun chosen(): List<String> {
    val list = ArrayList<String>()
    if (findViewById<Switch>(R.id.syncBookmarks).isChecked) list.add("bookmarks")
    if (findViewById<Switch>(R.id.syncHistory).isChecked) list.add("history")
    if (findViewById<Switch>(R.id.syncSettings).isChecked) list.add("settings")
    if (findViewById<Switch>(R.id.syncTabs).isChecked) list.add("tabs")
    if (findViewById<Switch>(R.id.syncPasswords).isChecked) list.add("passwords")
    return list
  }

  private fun sync(upload: Boolean) {
    val password = findViewById<EditText>(R.id.syncPassword).text.toString()
    val status = findViewById<TextView>(R.id.statusText)
    // The length check runs before launching, so a 7-character password never reaches the network.
    if (password.length < 8) { status.text = "Das Sync-Passwort muss mindestens 8 Zeichen lang sein."; return }
    lifecycleScope.launch {
      try {
        withContext(Dispatchers.IO) {
          // Categories run one after another. An exception stops the rest, while earlier
          // categories stay pushed or imported, and the catch shows the message. A null pull
          // result skips the import for that category.
          chosen().forEach { category ->
            if (upload) ApiClient.push(sessionManager.browserToken, category, CryptoBox.encrypt(exportCategory(category).toString(), password.toCharArray()))
            else ApiClient.pull(sessionManager.browserToken, category)?.let { importCategory(category, JSONObject(CryptoBox.decrypt(it, password.toCharArray()))) }
          }
        }
        status.text = if (upload) "Verschlüsseltes Backup erfolgreich gespeichert." else "Backup erfolgreich entschlüsselt und übernommen."
      } catch (e: Exception) {
        status.text = "Fehler: ${e.message}"
      }
    }
  }

  /**
   * Lists are wrapped as {"items": [...]}, but settings use exportSettings' object as is, which
   * matches importCategory passing the whole JSON to importSettings.
   */
  private fun exportCategory(category: String): JSONObject = when (category) {
    "bookmarks" -> JSONObject().put("items", arr(browserPreferences.bookmarks()))
    "history" -> JSONObject().put("items", arr(browserPreferences.history()))
    "tabs" -> JSONObject().put("items", arr(browserPreferences.tabs()))
    "settings" -> browserPreferences.exportSettings()
    else -> JSONObject().put("items", JSONArray())
  }
  private fun arr(list: List<String>) = JSONArray().also { a -> list.forEach { a.put(it) } }
  /**
   * Categories other than the four named here are not imported.
   */
  private fun importCategory(category: String, json: JSONObject) {
    when (category) {
      "bookmarks" -> browserPreferences.saveBookmarks(json.optJSONArray("items").toStrings())
      "history" -> browserPreferences.saveHistory(json.optJSONArray("items").toStrings())
      "tabs" -> browserPreferences.saveTabs(json.optJSONArray("items").toStrings())
      "settings" -> browserPreferences.importSettings(json)
    }
  }
  // A missing "items" array yields an empty list.
  private fun JSONArray?.toStrings(): List<String> = List(this?.length() ?: 0) { this!!.optString(it) }
}
