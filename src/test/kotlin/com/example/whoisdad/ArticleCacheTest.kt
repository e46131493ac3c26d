/*
 * Checks ArticleCache against Robolectric's application files. Articles are saved and then given
 * fixed file times so their age order is known, and the tests read back ids and sizes, clear
 * everything, and trim the cache by count or by bytes.
 */
package com.example.whoisdad

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArticleCacheTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cache = ArticleCache(app)

    /** Saves articles 1..count, each of the given size, article 1 the oldest. */
    private fun saveArticles(count: Int, size: Int) = (1..count).forEach { id ->
        cache.saveArticle(id, "x".repeat(size))
        // Sets each file's modification time to id million ms, so article 1 is the oldest and is
        // the first to be dropped.
        File(app.filesDir, "offline/article_$id.html").setLastModified(1_000_000L * id)
    }

    @Test
    fun idsSizeAndClear() {
        saveArticles(3, 100)
        cache.saveMain("<html>main</html>")
        assertEquals(setOf(1, 2, 3), cache.cachedIds())
        // Three 100-byte articles plus the 17-byte main page give 317, so totalSize counts the
        // main page too.
        assertEquals(317L, cache.totalSize())
        cache.clearAll()
        assertEquals(emptySet<Int>(), cache.cachedIds())
        assertEquals(0L, cache.totalSize())
    }

    @Test
    fun enforceLimitDropsOldestArticlesByCount() {
        saveArticles(5, 10)
        cache.saveMain("<html>main</html>")
        cache.enforceLimit(maxArticles = 3, maxBytes = 1_000)
        // Five articles against a limit of three drop articles 1 and 2, and the main page is not
        // counted as an article.
        assertEquals(setOf(3, 4, 5), cache.cachedIds())
        assertEquals("<html>main</html>", cache.readMain())
    }

    @Test
    fun enforceLimitDropsOldestArticlesByBytes() {
        saveArticles(5, 100)
        cache.enforceLimit(maxArticles = 10, maxBytes = 250)
        // Five 100-byte articles make 500 bytes; dropping articles 1, 2 and 3 brings the total to
        // 200, within 250, so only 4 and 5 remain.
        assertEquals(setOf(4, 5), cache.cachedIds())
    }
}
