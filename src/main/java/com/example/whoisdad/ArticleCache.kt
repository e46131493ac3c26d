/*
 * Stores the main page, the letters page, the article list JSON and one page per article ID as
 * text files in an "offline" folder under the app's files directory. Each kind has a has, read and
 * save call. A read returns null when the file is missing or empty. Saves, clearing and trimming
 * share one lock, but checks and reads do not take it. enforceLimit deletes article files
 * oldest-modified first, first by count and then by the folder's total size.
 */
package com.example.whoisdad

import android.content.Context
import java.io.File

/**
 * File-based offline article cache (HTML + JSON stored in app files dir).
 */
class ArticleCache(context: Context) {

    /**
     * The folder is created once at construction, and every cached file lives directly inside it.
     */
    private val dir = File(context.filesDir, "offline").also { it.mkdirs() }
    private val lock = Any()

    // ── Main page ──────────────────────────────────────────────────
    private val mainFile = File(dir, "main.html")

    /**
     * The length check makes an empty file count as absent, so saving "" later reads back as null.
     */
    fun hasMain(): Boolean = mainFile.exists() && mainFile.length() > 0
    fun readMain(): String? = if (hasMain()) mainFile.readText() else null
    fun saveMain(html: String) = synchronized(lock) { mainFile.writeText(html) }

    // ── Letters page ───────────────────────────────────────────────
    private val lettersFile = File(dir, "letters.html")

    fun hasLetters(): Boolean = lettersFile.exists() && lettersFile.length() > 0
    fun readLetters(): String? = if (hasLetters()) lettersFile.readText() else null
    fun saveLetters(html: String) = synchronized(lock) { lettersFile.writeText(html) }

    // ── Article list (JSON) ────────────────────────────────────────
    private val listFile = File(dir, "articles.json")

    fun hasList(): Boolean = listFile.exists() && listFile.length() > 0
    fun readList(): String? = if (hasList()) listFile.readText() else null
    fun saveList(json: String) = synchronized(lock) { listFile.writeText(json) }

    // ── Individual article pages ───────────────────────────────────
    private fun articleFile(id: Int) = File(dir, "article_$id.html")

    fun hasArticle(id: Int): Boolean = articleFile(id).exists() && articleFile(id).length() > 0
    fun readArticle(id: Int): String? = if (hasArticle(id)) articleFile(id).readText() else null
    fun saveArticle(id: Int, html: String) = synchronized(lock) {
        articleFile(id).writeText(html)
    }

    /** Returns all cached article IDs */
    fun cachedIds(): Set<Int> {
        // If the folder cannot be listed, no IDs are returned; "article_42.html" gives 42, while
        // "article_x.html" is dropped by toIntOrNull.
        val files = dir.listFiles() ?: return emptySet()
        return files.filter { it.name.startsWith("article_") && it.name.endsWith(".html") }
            .mapNotNull { it.name.removePrefix("article_").removeSuffix(".html").toIntOrNull() }
            .toSet()
    }

    // ── Size management ────────────────────────────────────────────
    fun totalSize(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    fun clearAll() = synchronized(lock) {
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Remove oldest articles when cache exceeds limits */
    fun enforceLimit(maxArticles: Int, maxBytes: Long) {
        synchronized(lock) {
            // Any name starting with "article_" counts, ordered oldest first; if the listing
            // fails, nothing is trimmed.
            val files = dir.listFiles()?.filter { it.name.startsWith("article_") }
                ?.sortedBy { it.lastModified() } ?: return
            // Count limit
            if (files.size > maxArticles) {
                // With 12 article files and maxArticles 10, the two oldest are deleted.
                files.take(files.size - maxArticles).forEach { it.delete() }
            }
            // Size limit
            val total = dir.listFiles()?.sumOf { it.length() } ?: 0L
            if (total > maxBytes) {
                var remaining = total
                dir.listFiles()?.filter { it.name.startsWith("article_") }
                    ?.sortedBy { it.lastModified() }
                    ?.forEach { file ->
                        if (remaining <= maxBytes) return@forEach
                        remaining -= file.length()
                        file.delete()
                    }
            }
        }
    }
}
