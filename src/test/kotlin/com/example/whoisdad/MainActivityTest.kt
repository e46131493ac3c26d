/*
 * Drives MainActivity under Robolectric: each test launches it, waits for its background check of
 * new articles, then calls its WebView client, JavaScript bridge and back handling directly.
 * Notifications, permission requests and started activities are read through Robolectric shadows,
 * and network state is faked through ConnectivityManager capabilities. The ArticleCache and
 * NotificationHelper built here share the app's storage with the activity, so whatever is seeded
 * before launch, or before a request is handled, decides what the activity sees.
 */
package com.example.whoisdad

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs against the site stand-in, stubs/site.py, whose newest article is 12. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val cache = ArticleCache(app)
    /**
     * A getter, so every read lists the notifications posted so far rather than a snapshot taken
     * at construction.
     */
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Launches MainActivity as Android does and waits for its background check of new articles. */
    private fun launch(): MainActivity {
        // Records the threads alive before setup, so that only the threads the launch starts are
        // waited for.
        val before = Thread.getAllStackTraces().keys
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The check runs on an unnamed thread
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        // Runs whatever the check posted back to the main thread, such as showing the
        // notification.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).clearNextStartedActivities() // the permission request
        return activity
    }

    private fun MainActivity.webView(): WebView = findViewById(R.id.webView)

    private fun MainActivity.client() = shadowOf(webView()).webViewClient

    private fun MainActivity.bridge() =
        shadowOf(webView()).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface

    private fun MainActivity.intercept(url: String): WebResourceResponse? =
        client().shouldInterceptRequest(webView(), request(url))

    /** Robolectric's network has no capabilities, which MainActivity takes for offline; online adds INTERNET. */
    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Replaces the active network's capabilities; offline passes an empty set.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /**
     * A bare main-frame GET with no headers, which is enough for the client's decisions based on
     * the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Decodes the whole response body as UTF-8.
     */
    private fun WebResourceResponse.text() = data.readBytes().toString(Charsets.UTF_8)

    @Test
    fun start() {
        val activity = launch()
        val webView = activity.webView()
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && loadWithOverviewMode && useWideViewPort && supportZoom())
        }
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is MainActivity.WebAppInterface)
        assertTrue(activity.client() != null)
        assertEquals("https://articles.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun asksForNotificationPermission() {
        val asked = shadowOf(launch()).lastRequestedPermission
        assertEquals(101, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
    }

    @Test
    fun createsChannelAndClearsOldNotification() {
        // A notification is already showing and the last known id already equals the newest, so
        // launch must cancel the old notification and post nothing new.
        NotificationHelper(app).apply { saveLastKnownId(12); showNotification(3) }
        launch()
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("new_articles_channel") != null)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newArticlesAreNotified() {
        NotificationHelper(app).saveLastKnownId(5)
        launch()
        val notification = notifications.single()
        // Last known 5 and newest 12 give 7 new articles, shown in the text and as the badge
        // number; the saved id then advances to 12.
        assertEquals("У вас 7 новых статей", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(7, notification.number)
        assertEquals(12, NotificationHelper(app).getLastKnownId())
    }

    @Test
    fun noNotificationWhenNothingIsNewer() {
        NotificationHelper(app).saveLastKnownId(12)
        launch()
        assertTrue(notifications.isEmpty())
        assertEquals(12, NotificationHelper(app).getLastKnownId())
    }

    @Test
    fun unreachableSiteIsLoggedAndTheAppGoesOn() {
        // Routing HTTPS through a local port with no listener makes the check's connection fail;
        // the finally block restores the properties so later tests reach the site.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9") // nothing listens there
        val activity = try { launch() } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
        assertTrue(notifications.isEmpty())
        // A failed check leaves the saved id at 0 and only logs the error.
        assertEquals(0, NotificationHelper(app).getLastKnownId())
        assertTrue(ShadowLog.getLogsForTag("WhoIsDad").any { it.msg.startsWith("Ошибка при проверке новых статей") })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tappingTheNotificationOpensMainActivity() {
        // With no saved id the last known id reads as 0, so every article counts as new and
        // exactly one notification is posted.
        launch()
        val tap = shadowOf(notifications.single().contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
    }

    @Test
    fun outsideLinksOpenInAnotherApp() {
        val activity = launch()
        // A foreign host is overridden and handed to an ACTION_VIEW intent, while a page on the
        // site stays in the WebView and nothing is started.
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.webView(), request("https://example.org/a")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/a", opened.dataString)
        assertFalse(activity.client().shouldOverrideUrlLoading(activity.webView(), request("https://articles.example/letters.html")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun finishedSitePagesAreSavedForOffline() {
        val activity = launch()
        // Online when the page finishes, the client injects a script that calls the bridge's
        // saveList.
        setOnline(true)
        activity.client().onPageFinished(activity.webView(), "https://articles.example/letters.html")
        assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains("AndroidBridge.saveList"))
        // What the page and the injected script hand to the bridge
        val bridge = activity.bridge()
        // These are the calls the page would make: type letters routes to the letters file, and
        // the numeric string id becomes article 12.
        bridge.saveHtml("<html><body>letters</body></html>", "letters")
        bridge.saveList("""[{"id":12,"title":"T"}]""")
        bridge.saveArticle("12", "<html>article 12</html>")
        assertEquals("<html><body>letters</body></html>", cache.readLetters())
        assertEquals("""[{"id":12,"title":"T"}]""", cache.readList())
        assertEquals(setOf(12), cache.cachedIds())
    }

    @Test
    fun bridgeRefusesWhatItsChecksDoNotPass() {
        val bridge = launch().bridge()
        // Each call fails one check: no html tag, an unknown page type, a list of numbers, an
        // object instead of an array, a non-numeric id, and an article without html; none reaches
        // the cache, so it stays empty at size 0.
        bridge.saveHtml("<body>no html tag</body>", "main")
        bridge.saveHtml("<html>unknown type</html>", "other")
        bridge.saveList("[1,2]")
        bridge.saveList("""{"id":1,"title":"an object"}""")
        bridge.saveArticle("x", "<html>bad id</html>")
        bridge.saveArticle("3", "no html tag")
        assertEquals(null to null, cache.readMain() to cache.readList())
        assertTrue(cache.cachedIds().isEmpty())
        assertEquals(0L, cache.totalSize())
    }

    @Test
    fun offlineSiteRequestsAreAnsweredFromTheCache() {
        val activity = launch()
        cache.saveList("""[{"id":12}]""")
        cache.saveArticle(12, "<html>12</html>")
        cache.saveMain("<html>main</html>")
        cache.saveLetters("<html>letters</html>")
        setOnline(true)
        // While online, the site root goes to the network even though a main page is cached.
        assertNull(activity.intercept("https://articles.example/"))
        setOnline(false)
        val json = activity.intercept("https://articles.example/get-articles.php")!!
        assertEquals("application/json" to """[{"id":12}]""", json.mimeType to json.text())
        // A callback parameter wraps the cached list as JSONP, show(list);, served with a
        // JavaScript mime type.
        val jsonp = activity.intercept("https://articles.example/articles.json?callback=show")!!
        assertEquals("application/javascript" to """show([{"id":12}]);""", jsonp.mimeType to jsonp.text())
        assertEquals("<html>12</html>", activity.intercept("https://articles.example/article.php?id=12")!!.text())
        // index.html maps to the main page and letters.html to the letters page; stylesheets and
        // other hosts fall through to the network.
        assertEquals("<html>main</html>", activity.intercept("https://articles.example/index.html")!!.text())
        assertEquals("<html>letters</html>", activity.intercept("https://articles.example/letters.html")!!.text())
        assertNull(activity.intercept("https://articles.example/style.css"))
        assertNull(activity.intercept("https://example.org/"))
    }

    @Test
    fun offlineRequestsForWhatIsNotCachedGoToTheNetwork() {
        val activity = launch()
        setOnline(false)
        // With no list cached, the list endpoint still answers offline with an empty JSON array,
        // while uncached or non-numeric article ids and uncached pages return null.
        assertEquals("[]", activity.intercept("https://articles.example/get-articles.php")!!.text())
        assertNull(activity.intercept("https://articles.example/article.php?id=7"))
        assertNull(activity.intercept("https://articles.example/article.php?id=seven"))
        assertNull(activity.intercept("https://articles.example/"))
        assertNull(activity.intercept("https://articles.example/letters.html"))
    }

    @Test
    fun offlineLoadErrorShowsCachedPageElseErrorPage() {
        val activity = launch()
        // A host lookup failure, as happens when the device is offline.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        setOnline(false)
        activity.client().onReceivedError(activity.webView(), request("https://articles.example/"), error)
        // With nothing cached, the error page with the no-internet text is loaded; once the
        // letters page is cached, the same error shows that page instead, with the site origin as
        // base URL so its relative links resolve.
        assertTrue(shadowOf(activity.webView()).lastLoadDataWithBaseURL.data.contains("Нет интернета"))
        cache.saveLetters("<html>letters</html>")
        activity.client().onReceivedError(activity.webView(), request("https://articles.example/letters.html"), error)
        val shown = shadowOf(activity.webView()).lastLoadDataWithBaseURL
        assertEquals("https://articles.example" to "<html>letters</html>", shown.baseUrl to shown.data)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = launch()
        val webView = shadowOf(activity.webView())
        // Back steps the WebView back once when it can go back, and finishes the activity only
        // when it cannot.
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
