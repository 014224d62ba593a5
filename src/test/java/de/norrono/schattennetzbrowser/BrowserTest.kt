/*
 * Drives the browser screen under Robolectric and checks what its buttons, its WebView client and
 * its download listener do. Results are read from the WebView shadow's last loaded URL and
 * headers, from BrowserPreferences and from the queue of started activities. The activity is built
 * lazily on first use of browser or web, so preferences a test sets before that point are in place
 * when the screen starts. The dialog helpers act on the newest dialog, so each choose must follow
 * the click that opened it.
 */
package de.norrono.schattennetzbrowser

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import de.norrono.schattennetzbrowser.data.BrowserPreferences
import de.norrono.schattennetzbrowser.ui.BrowserActivity
import de.norrono.schattennetzbrowser.ui.SettingsActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Built on the test application; tests seed state here before the screen starts and read back
     * what the screen stored.
     */
    private val prefs = BrowserPreferences(RuntimeEnvironment.getApplication())
    /**
     * Nothing is built until first access; setup() then runs the activity through create, start
     * and resume.
     */
    private val controller by lazy { Robolectric.buildActivity(BrowserActivity::class.java).setup() }
    private val browser by lazy { controller.get() }
    private val web by lazy { browser.findViewById<WebView>(R.id.webView) }
    /**
     * A getter, so every read sees the URL of the most recent load, not the value at construction.
     */
    private val loaded get() = shadowOf(web).lastLoadedUrl

    private fun click(id: Int) = browser.findViewById<LinearLayout>(id).performClick()
    /**
     * Clicks an item in whichever dialog was shown last, so a list opened from another dialog is
     * the one a second choose acts on.
     */
    private fun choose(item: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    /**
     * Taking the next started intent removes it from the queue, so repeated calls walk through the
     * intents in order and give null once none is left.
     */
    private fun started() = shadowOf(browser).nextStartedActivity
    /**
     * Calls the client's page-finished callback directly, as if the WebView had finished that URL,
     * without loading anything.
     */
    private fun finish(page: String) = shadowOf(web).webViewClient.onPageFinished(web, page)

    @Test
    fun urlBarHomeAndBack() {
        // Right after setup the screen has already loaded the start page.
        assertEquals("https://startpage.example/", loaded)
        val url = browser.findViewById<EditText>(R.id.urlInput)
        for ((typed, target) in listOf("http://a.example/x" to "http://a.example/x", "b.example" to "https://b.example",
            "freie Suche" to "https://duckduckgo.com/?q=freie%20Suche")) { url.setText(typed); url.onEditorAction(EditorInfo.IME_ACTION_GO); assertEquals(target, loaded) }
        click(R.id.homeButton)
        assertEquals("https://startpage.example/", loaded)
        // Back is only taken when the WebView reports it can go back, so the shadow is told so
        // first and the check counts goBack calls.
        shadowOf(web).setCanGoBack(true)
        browser.findViewById<ImageButton>(R.id.backButton).performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun finishedPagesGoToHistoryOnlyWhenKeptAndBecomeTheLastTab() {
        // Reading web builds the activity first; history saving is not yet switched on, so the
        // finished page is not recorded.
        web; finish("https://a.example/")
        assertEquals(emptyList<String>(), prefs.history())
        prefs.saveHistory = true
        // The same URL finished twice leaves a single history entry.
        finish("https://b.example/"); finish("https://b.example/")
        assertEquals(listOf("https://b.example/"), prefs.history())
        // With anonymity on, history stays unchanged although saveHistory is still true, yet the
        // finished page still becomes the last tab.
        prefs.anonymityMode = true
        finish("https://c.example/")
        assertEquals(listOf("https://b.example/"), prefs.history())
        assertEquals("https://c.example/", prefs.tabs().last())
    }

    @Test
    fun bookmarksAreSavedAndOpened() {
        // Item 1 opens the bookmark list; with none saved a toast appears instead.
        click(R.id.bookmarkButton); choose(1)
        assertEquals("Keine Lesezeichen", ShadowToast.getTextOfLatestToast())
        web.loadUrl("https://a.example/")
        // Item 0 saves the WebView's current URL as a bookmark.
        click(R.id.bookmarkButton); choose(0)
        assertEquals(listOf("https://a.example/"), prefs.bookmarks())
        web.loadUrl("about:blank")
        // Item 1 opens the list of saved bookmarks and item 0 of that list loads the first one.
        click(R.id.bookmarkButton); choose(1); choose(0)
        assertEquals("https://a.example/", loaded)
    }

    @Test
    fun tabsAndMenu() {
        prefs.saveTabs(listOf("https://one.example/", "https://two.example/"))
        click(R.id.tabsButton)
        // Tabs are listed numbered from 1, followed by their URL.
        assertEquals("1. https://one.example/", ShadowAlertDialog.getLatestAlertDialog().listView.adapter.getItem(0))
        choose(0)
        assertEquals("https://one.example/", loaded)
        finish("https://one.example/a")
        // The chosen tab's entry is taken out and the finished URL is appended, so the tab just
        // used moves to the end.
        assertEquals(listOf("https://two.example/", "https://one.example/a"), prefs.tabs())
        // Item 2 of the tab dialog adds a tab (two become three) and loads the start page.
        click(R.id.tabsButton); choose(2)
        assertEquals(3, prefs.tabs().size)
        assertEquals("https://startpage.example/", loaded)
        // Item 2 of the menu also adds a tab, so the count rises to four.
        browser.findViewById<ImageButton>(R.id.menuButton).performClick(); choose(2)
        assertEquals(4, prefs.tabs().size)
        click(R.id.moreButton); choose(4)
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun downloadsAndSafeBot() {
        click(R.id.downloadsButton)
        // The downloads button sends the user to the system's storage settings.
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, started().action)
        click(R.id.safeBotButton)
        // Without the helper package installed, nothing is started and a dialog names the missing
        // app.
        assertNull(started())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title.contains("SNafeBOT nicht installiert"))
        // Once installApp registers a launcher activity for that package, the same button starts
        // it.
        installApp("de.norrono.snafebot")
        click(R.id.safeBotButton)
        assertEquals("de.norrono.snafebot", started().component!!.packageName)
    }

    @Test
    fun otherSchemesAndDownloadsGoToOtherApps() {
        // The proxy answers every call with the parsed Uri, which is enough for a client that only
        // reads the request's URL.
        fun open(link: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(link) } as WebResourceRequest)
        // An https link returns false, so the WebView loads it itself and no intent is sent.
        assertFalse(open("https://a.example/"))
        assertNull(started())
        // Any other scheme is consumed (true) and handed to other apps as a VIEW intent for
        // exactly that URI.
        assertTrue(open("mailto:anna@example.org"))
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:anna@example.org")).toUri(0), started().toUri(0))
        // A download is handed to another app as a VIEW intent with the download URL as its data.
        shadowOf(web).downloadListener.onDownloadStart("https://a.example/f.zip", "", "", "application/zip", 1)
        assertEquals(Uri.parse("https://a.example/f.zip"), started().data)
        // Now starting an intent that no app resolves throws, so a blob: download must leave the
        // queue empty without an exception escaping the listener.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(web).downloadListener.onDownloadStart("blob:https://a.example/1", "", "", "application/zip", 1)
        assertNull(started())
    }

    @Test
    fun anonymityModeSendsPrivacyHeadersAndLeavingWipesCookies() {
        prefs.anonymityMode = true
        // Anonymity is set before web is first read, so the initial page load already carries
        // these three headers.
        assertEquals(mapOf("DNT" to "1", "Sec-GPC" to "1", "Cache-Control" to "no-store"), shadowOf(web).lastAdditionalHttpHeaders)
        CookieManager.getInstance().setCookie("https://a.example/", "id=1")
        // Running the activity down to destroy must leave no cookie for the site.
        controller.pause().stop().destroy()
        assertNull(CookieManager.getInstance().getCookie("https://a.example/"))
    }
}
