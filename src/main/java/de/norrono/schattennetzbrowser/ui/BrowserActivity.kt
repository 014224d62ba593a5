/*
 * Runs a single WebView browser screen whose settings, history, bookmarks and tab list are all
 * read from and written to BrowserPreferences. onCreate wires the toolbar and address field, and
 * configure applies privacy settings and installs the page and permission clients; onResume runs
 * configure again so settings changed in SettingsActivity take effect on return. Every navigation
 * the screen starts goes through load, which turns typed text into a URL or a search query. When a
 * page finishes, its address overwrites the last stored tab, and onDestroy wipes web data unless
 * cookies are kept outside anonymity mode.
 */
package de.norrono.schattennetzbrowser.ui

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import de.norrono.schattennetzbrowser.R
import de.norrono.schattennetzbrowser.data.BrowserPreferences

class BrowserActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before configure runs; configure, every listener and onDestroy read it.
     */
    private lateinit var web: WebView
    private lateinit var url: EditText
    private lateinit var prefs: BrowserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        prefs = BrowserPreferences(this)
        web = findViewById(R.id.webView)
        url = findViewById(R.id.urlInput)
        configure()

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { if (web.canGoBack()) web.goBack() }
        findViewById<ImageButton>(R.id.menuButton).setOnClickListener { showMenu() }
        findViewById<LinearLayout>(R.id.homeButton).setOnClickListener { load("https://startpage.example/") }
        findViewById<LinearLayout>(R.id.bookmarkButton).setOnClickListener { bookmarkDialog() }
        findViewById<LinearLayout>(R.id.tabsButton).setOnClickListener { tabsDialog() }
        findViewById<LinearLayout>(R.id.downloadsButton).setOnClickListener { openDownloads() }
        findViewById<LinearLayout>(R.id.securityButton).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<LinearLayout>(R.id.safeBotButton).setOnClickListener { openSafeBot() }
        findViewById<LinearLayout>(R.id.moreButton).setOnClickListener { showMenu() }

        url.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_GO) { load(url.text.toString()); true } else false
        }

        // The first run opens the start page and clears the flag at once; later launches reopen
        // the last stored tab, which onPageFinished keeps pointing at the page last shown.
        val first = if (prefs.firstRun) { prefs.firstRun = false; "https://startpage.example/" } else prefs.tabs().last()
        load(first)
    }

    private fun configure() {
        web.settings.javaScriptEnabled = prefs.javascript
        // DOM storage is off only in anonymity mode, while database storage is off in every mode.
        web.settings.domStorageEnabled = !prefs.anonymityMode
        web.settings.databaseEnabled = false
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.setSupportMultipleWindows(false)
        web.settings.setSaveFormData(prefs.saveForms && !prefs.anonymityMode)
        web.settings.setGeolocationEnabled(false)
        web.settings.mediaPlaybackRequiresUserGesture = true
        web.settings.safeBrowsingEnabled = prefs.safeBrowsing
        CookieManager.getInstance().setAcceptCookie(prefs.saveCookies && !prefs.anonymityMode)
        // Third-party cookies need all three conditions: with saveCookies on, blockThirdParty off
        // and anonymity off they are accepted, and turning on any one of the blocking settings
        // refuses them.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, prefs.saveCookies && !prefs.blockThirdParty && !prefs.anonymityMode)
        // The callback's result is ignored, so a failed start is not reported.
        WebView.startSafeBrowsing(this) { }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url
                // Returning false lets the WebView load http and https itself.
                if (target.scheme == "http" || target.scheme == "https") return false
                // Non-web schemes are handed to other apps; failures are ignored
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, target))
                }
                // True stops the WebView from loading the address, whether or not another app
                // opened it.
                return true
            }

            override fun onPageStarted(view: WebView, loaded: String, icon: Bitmap?) {
                // Fires for every page start, including redirects, so the address field shows the
                // address being loaded rather than what was typed.
                url.setText(loaded)
            }

            override fun onPageFinished(view: WebView, loaded: String) {
                if (prefs.anonymityMode) {
                    // In anonymity mode the page reports Global Privacy Control and Do Not Track
                    // as set, has getUserMedia reject with NotAllowedError, and loses
                    // RTCPeerConnection. It runs only after the page finishes, so scripts that ran
                    // earlier saw the original values, and the try/catch hides any failure.
                    view.evaluateJavascript(
                        "(function(){try{Object.defineProperty(navigator,'globalPrivacyControl',{get:function(){return true;}});Object.defineProperty(navigator,'doNotTrack',{get:function(){return '1';}});navigator.mediaDevices&&Object.defineProperty(navigator.mediaDevices,'getUserMedia',{value:function(){return Promise.reject(new DOMException('Blocked by anonymity mode','NotAllowedError'));}});window.RTCPeerConnection=undefined;window.webkitRTCPeerConnection=undefined;}catch(e){}})();",
                        null
                    )
                }
                if (prefs.saveHistory && !prefs.anonymityMode) {
                    val history = prefs.history()
                    // Only an immediate repeat is skipped: visiting A, then A, then B, then A
                    // stores A, B, A.
                    if (history.lastOrNull() != loaded) { history.add(loaded); prefs.saveHistory(history) }
                }
                val tabs = prefs.tabs()
                // The last entry stands for the visible tab; an empty list gets its first entry
                // here.
                if (tabs.isEmpty()) tabs.add(loaded) else tabs[tabs.lastIndex] = loaded
                prefs.saveTabs(tabs)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                findViewById<ProgressBar>(R.id.pageProgress).progress = newProgress
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Camera, microphone and other web permission requests are refused without asking
                // the user.
                request.deny()
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Passing false for retain means the origin is refused again on its next request,
                // not remembered.
                callback?.invoke(origin, false, false)
            }
        }

        web.setDownloadListener { downloadUrl, _, _, _, _ ->
            // As with other schemes, a download address that no app opens is ignored.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Applies settings changed in SettingsActivity while this screen was paused.
        if (::web.isInitialized) configure()
    }

    private fun load(raw: String) {
        val clean = raw.trim()
        val target = when {
            clean.startsWith("http://") || clean.startsWith("https://") -> clean
            clean.contains('.') && !clean.contains(' ') -> "https://$clean"
            else -> "https://duckduckgo.com/?q=${Uri.encode(clean)}"
        }
        if (prefs.anonymityMode) {
            // These headers go with the request loadUrl makes here; pages reached by following
            // links are loaded by the WebView without them.
            web.loadUrl(target, mapOf("DNT" to "1", "Sec-GPC" to "1", "Cache-Control" to "no-store"))
        } else {
            web.loadUrl(target)
        }
    }

    private fun openSafeBot() {
        // The list order matters: the first package that has a launch intent is opened.
        val launch = listOf("de.norrono.snafebot", "org.torproject.android")
            .firstNotNullOfOrNull { packageManager.getLaunchIntentForPackage(it) }
        if (launch != null) startActivity(launch)
        else AlertDialog.Builder(this).setTitle("SNafeBOT nicht installiert").setMessage("Installiere zuerst SNafeBOT, damit der Browser über das Tor-Netzwerk verbunden werden kann.").setPositiveButton("OK", null).show()
    }

    private fun openDownloads() {
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        // Without an app that shows downloads, the internal storage settings screen opens instead.
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
        else startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
    }

    private fun showMenu() {
        // Positions in this array must match the branch numbers in the when below.
        val options = arrayOf("Neu laden", "Vorwärts", "Neue private Registerkarte", "SNafeBOT öffnen", "Einstellungen")
        AlertDialog.Builder(this).setItems(options) { _, which ->
            when (which) {
                0 -> web.reload()
                1 -> if (web.canGoForward()) web.goForward()
                // The start page is appended so that it becomes the last tab, which onPageFinished
                // then updates.
                2 -> { val tabs = prefs.tabs(); tabs.add("https://startpage.example/"); prefs.saveTabs(tabs); load(tabs.last()) }
                3 -> openSafeBot()
                4 -> startActivity(Intent(this, SettingsActivity::class.java))
            }
        }.show()
    }

    private fun bookmarkDialog() {
        // Captured when the dialog opens, so a page change afterwards does not alter what gets
        // saved.
        val current = web.url.orEmpty()
        val bookmarks = prefs.bookmarks()
        val actions = arrayOf("Aktuelle Seite speichern", "Gespeicherte Lesezeichen öffnen")
        AlertDialog.Builder(this).setItems(actions) { _, which ->
            if (which == 0) {
                // Blank addresses and ones already saved are skipped without a message.
                if (current.isNotBlank() && !bookmarks.contains(current)) { bookmarks.add(current); prefs.saveBookmarks(bookmarks); Toast.makeText(this, "Lesezeichen gespeichert", Toast.LENGTH_SHORT).show() }
            } else {
                if (bookmarks.isEmpty()) Toast.makeText(this, "Keine Lesezeichen", Toast.LENGTH_SHORT).show()
                else AlertDialog.Builder(this).setItems(bookmarks.toTypedArray()) { _, idx -> load(bookmarks[idx]) }.show()
            }
        }.show()
    }

    private fun tabsDialog() {
        val tabs = prefs.tabs()
        // With tabs [a, b] the list reads "1. a", "2. b" and the new-tab item at index 2, which
        // equals tabs.size; picking index 0 reorders the tabs to [b, a].
        val names = tabs.mapIndexed { i, t -> "${i + 1}. $t" }.toMutableList()
        names.add("+ Neuer Tab")
        AlertDialog.Builder(this).setTitle("Tabs").setItems(names.toTypedArray()) { _, index ->
            // A new tab, or the chosen one, goes last, where the next finished page is stored.
            tabs.add(if (index == tabs.size) "https://startpage.example/" else tabs.removeAt(index))
            prefs.saveTabs(tabs); load(tabs.last())
        }.show()
    }

    override fun onDestroy() {
        // Data is wiped when cookies are not kept or anonymity mode is on.
        if (!prefs.saveCookies || prefs.anonymityMode) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
            web.clearCache(true)
            web.clearHistory()
            web.clearFormData()
        }
        // Destroyed only after the clearing calls, which need the WebView still alive.
        web.destroy()
        super.onDestroy()
    }
}
