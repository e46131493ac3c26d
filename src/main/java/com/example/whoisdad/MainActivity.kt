/*
 * Hosts the site in a WebView and keeps an offline copy of it. While online, finished pages,
 * scripted article fetches and the page's article list are pushed into ArticleCache through the
 * AndroidBridge JavaScript interface. While offline, shouldInterceptRequest and onReceivedError
 * answer from that cache instead. Links outside the base address go to an external app. onCreate
 * wires notifications, the WebView and its client before the first load, then starts a background
 * check that compares the newest article id with the one NotificationHelper stored.
 */
package com.example.whoisdad

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Created on first use, so the cache is only built once a WebView callback or bridge call
     * needs it.
     */
    private val cache by lazy { ArticleCache(this) }

    companion object {
        /**
         * Serves both as the prefix that separates in-app requests from external ones and as the
         * base URL for HTML loaded from the cache.
         */
        private const val BASE = "https://articles.example"
        private const val HOME = "$BASE/"
    }

    private lateinit var notificationHelper: NotificationHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // ★★★ ЗАПРОС РАЗРЕШЕНИЯ НА УВЕДОМЛЕНИЯ (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result of this request is not awaited; if it is refused, showNotification
            // swallows the SecurityException, so the only effect is that no notification appears.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // ★★★ ИНИЦИАЛИЗАЦИЯ NotificationHelper
        notificationHelper = NotificationHelper(this)
        notificationHelper.createNotificationChannel()
        // Runs on every launch, so opening the app removes any notification left from an earlier
        // check.
        notificationHelper.clearNotification() // Сбрасываем старый значок

        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.setSupportZoom(true)
        // The name must match the AndroidBridge calls in the injected script below. The interface
        // methods are called from the page, not from this activity.
        webView.addJavascriptInterface(WebAppInterface(), "AndroidBridge")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                // The exception is swallowed when no app can open the link, but true is still
                // returned, so the WebView never loads a foreign page itself.
                if (!url.startsWith(BASE)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {}
                    return true
                }
                return false
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url?.toString() ?: return null
                if (!url.startsWith(BASE)) return null

                val path = Uri.parse(url).path ?: ""
                // Returning null lets the WebView fetch normally. The cache is consulted only for
                // same-site requests while offline.
                if (isOnline()) return null

                // JSONP support: with callback=cb the body becomes cb([...]); otherwise plain JSON
                // is returned. Nothing cached yields an empty array, so the page still gets valid
                // data.
                if (path.endsWith("/get-articles.php") || path.endsWith("/articles.json")) {
                    val callback = Uri.parse(url).getQueryParameter("callback")
                    val json = cache.readList() ?: "[]"
                    return if (callback != null) makeResponse("application/javascript", "$callback($json);")
                           else makeResponse("application/json", json)
                }

                if (path.endsWith("/article.php")) {
                    // A missing or non-numeric id, or an article not yet cached, returns null and
                    // leaves the request to the failing network.
                    val id = Uri.parse(url).getQueryParameter("id")?.toIntOrNull() ?: return null
                    val html = cache.readArticle(id) ?: return null
                    return makeResponse("text/html", html)
                }

                if (path == "/" || path == "/index.html") {
                    val main = cache.readMain() ?: return null
                    return makeResponse("text/html", main)
                }

                if (path == "/letters.html") {
                    val letters = cache.readLetters() ?: return null
                    return makeResponse("text/html", letters)
                }

                return null
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only offline main-frame failures are handled; errors on subresources and online
                // errors keep the WebView's default behaviour.
                if (request?.isForMainFrame != true || isOnline()) return

                val path = Uri.parse(request.url.toString()).path ?: ""
                val cached = when (path) {
                    "/", "/index.html" -> cache.readMain()
                    "/letters.html" -> cache.readLetters()
                    else -> null
                }
                if (cached != null) {
                    // Using BASE as the base URL makes relative links in the cached page resolve
                    // against the site, so they pass the intercept checks above.
                    view?.loadDataWithBaseURL(BASE, cached, "text/html", "UTF-8", null)
                } else {
                    view?.loadDataWithBaseURL(BASE, errorHtml("Нет интернета. Сохраненных страниц пока нет. Подключите сеть."), "text/html", "UTF-8", null)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Skipped offline because the page then came from the cache, and saving it again
                // would gain nothing.
                if (url == null || !isOnline()) return

                // The match is exact, so a query string or fragment on the URL yields an empty
                // type and nothing is saved.
                val type = when (url) { "$BASE/" -> "main"; "$BASE/index.html" -> "main"; "$BASE/letters.html" -> "letters"; else -> "" }
                if (type.isNotEmpty()) {
                    // Saves the live DOM after scripts have run, not the bytes the server sent.
                    view?.evaluateJavascript("AndroidBridge.saveHtml(document.documentElement.outerHTML, '$type')", null)
                }

                // Wraps fetch so every article.php response is also saved by id. It then polls
                // each second for window.articles, saves the list, and prefetches every article
                // once in order, waiting 500 ms after a success and 2000 ms after a failure. Those
                // prefetches pass through the wrapped fetch, which caches them.
                val autoSaver = """
                    (function() {
                        if (window.fetch && !window.fetch.isHooked) {
                            var originalFetch = window.fetch;
                            window.fetch = function() {
                                var args = arguments;
                                return originalFetch.apply(this, args).then(function(response) {
                                    if (args[0] && typeof args[0] === 'string' && args[0].includes('article.php')) {
                                        var urlObj = new URL(args[0], window.location.origin);
                                        var id = urlObj.searchParams.get('id');
                                        if (id) {
                                            response.clone().text().then(function(text) {
                                                AndroidBridge.saveArticle(id, text);
                                            });
                                        }
                                    }
                                    return response;
                                });
                            };
                            window.fetch.isHooked = true;
                        }
                        if (!window.saverInterval) {
                            window.saverInterval = setInterval(function() {
                                if (window.articles && window.articles.length > 0) {
                                    AndroidBridge.saveList(JSON.stringify(window.articles));
                                    if (!window.isPreFetching) {
                                        window.isPreFetching = true;
                                        var i = 0;
                                        function fetchNext() {
                                            if (i >= window.articles.length) return;
                                            var id = window.articles[i].id;
                                            i++;
                                            fetch('article.php?id=' + id)
                                                .then(function() { setTimeout(fetchNext, 500); })
                                                .catch(function() { setTimeout(fetchNext, 2000); });
                                        }
                                        fetchNext();
                                    }
                                }
                            }, 1000);
                        }
                    })();
                """.trimIndent()
                // Injected after every page finish. The window flags keep one fetch hook, one
                // interval and one prefetch run per document.
                view?.evaluateJavascript(autoSaver, null)
            }
        }

        webView.loadUrl(HOME)

        // ★★★ ПРОВЕРКА НОВЫХ СТАТЕЙ
        checkForNewArticles()
    }

    // ★★★ ФОНОВАЯ ПРОВЕРКА НОВЫХ СТАТЕЙ
    private fun checkForNewArticles() {
        // Network I/O runs on a plain thread because Android forbids it on the main thread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$BASE/get-articles.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val json = conn.inputStream.bufferedReader().use { it.readText() }
                    val latestArticlesArray = JSONArray(json)
                    
                    // ID первой статьи в списке считается последним
                    if (latestArticlesArray.length() > 0) {
                        // Assumes the server lists the newest article first.
                        val latestId = latestArticlesArray.getJSONObject(0).getInt("id")

                        val lastKnownId = notificationHelper.getLastKnownId()
                        if (latestId > lastKnownId) {
                            // For example, last known 40 and latest 43 give 3. On the first run
                            // the stored default is 0, so the count equals the latest id.
                            val newCount = latestId - lastKnownId
                            // Показываем уведомление в главном потоке
                            Handler(Looper.getMainLooper()).post {
                                notificationHelper.showNotification(newCount)
                            }
                            // Stored immediately on this thread, whether or not the posted
                            // notification is later shown.
                            notificationHelper.saveLastKnownId(latestId)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, including bad JSON or a timeout, is only logged. The next check
                // happens on the next onCreate.
                Log.e("WhoIsDad", "Ошибка при проверке новых статей: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    override fun onBackPressed() {
        // Walks the WebView history first, so Back leaves the activity only from the first page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun makeResponse(mime: String, body: String): WebResourceResponse {
        return WebResourceResponse(
            mime, "utf-8", 200, "OK",
            mapOf("Access-Control-Allow-Origin" to "*"),
            ByteArrayInputStream(body.toByteArray(Charsets.UTF_8))
        )
    }

    private fun errorHtml(msg: String) = """
        <html><body style="background:#1e1e1e;color:#ccc;font-family:Georgia,serif;
        padding:40px 20px;text-align:center;line-height:1.6">
        <h2 style="color:#2AABEE">WHOISDAD</h2>
        <p>$msg</p></body></html>
    """.trimIndent()

    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        // Checks only that the active network claims internet capability, not that it is
        // reachable.
        return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    inner class WebAppInterface {
        @JavascriptInterface
        @Throws(IOException::class)
        fun saveList(json: String) {
            // Rejects strings of ten characters or fewer, such as "[]", so an empty list never
            // overwrites a saved one.
            if (json.startsWith("[") && json.length > 10) cache.saveList(json)
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun saveHtml(html: String, type: String) {
            // Guards against saving an empty or non-HTML DOM dump; unknown types are ignored.
            if (html.isNotEmpty() && html.contains("<html")) {
                if (type == "main") cache.saveMain(html)
                if (type == "letters") cache.saveLetters(html)
            }
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun saveArticle(idStr: String, html: String) {
            // A non-numeric id from the page is dropped silently.
            val id = idStr.toIntOrNull() ?: return
            if (html.isNotEmpty() && html.contains("<html")) {
                cache.saveArticle(id, html)
                Log.d("WhoIsDad", "Сохранена статья $id")
            }
        }
    }
}
