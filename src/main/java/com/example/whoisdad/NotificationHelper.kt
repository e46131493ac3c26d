/*
 * Manages the new-articles notification and the last article id it was based on. On Android 8+,
 * createNotificationChannel must run before showNotification, because the builder posts to that
 * channel id. MainActivity creates the channel and clears old notifications at startup. Later it
 * reads getLastKnownId, shows the difference and stores the newer id. A single fixed notification
 * id means each new notification replaces the previous one, and clearNotification removes it.
 */
package com.example.whoisdad

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationHelper(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "new_articles_channel"
        private const val NOTIFICATION_ID = 1001
        private const val PREFS_NAME = "WhoIsDadPrefs"
        private const val KEY_LAST_KNOWN_ID = "last_known_article_id"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Новые статьи"
            val descriptionText = "Уведомления о новых статьях на сайте"
            // Low importance posts without sound. setShowBadge keeps the launcher badge count from
            // setNumber.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setShowBadge(true)
            }
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showNotification(unreadCount: Int) {
        // Zero or negative counts post nothing.
        if (unreadCount <= 0) return

        val intent = Intent(context, MainActivity::class.java).apply {
            // These flags start MainActivity in a fresh task, discarding any existing one, when
            // the notification is tapped.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("WhoIsDad")
            .setContentText("У вас $unreadCount новых статей")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setNumber(unreadCount)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Posting without notification permission throws SecurityException; it is swallowed, so a
        // refused permission just means no notification.
        try {
            with(NotificationManagerCompat.from(context)) {
                notify(NOTIFICATION_ID, builder.build())
            }
        } catch (e: SecurityException) {
        }
    }

    fun clearNotification() {
        with(NotificationManagerCompat.from(context)) {
            cancel(NOTIFICATION_ID)
        }
    }

    fun saveLastKnownId(id: Int) {
        prefs.edit().putInt(KEY_LAST_KNOWN_ID, id).apply()
    }

    fun getLastKnownId(): Int {
        // Defaults to 0 when nothing has been saved, so every positive id counts as new on the
        // first check.
        return prefs.getInt(KEY_LAST_KNOWN_ID, 0)
    }
}
