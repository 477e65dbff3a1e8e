/*
 * Keeps one shared progress notification behind a lazily created single instance. init must run
 * first: it creates a high-importance channel, fetches the NotificationManager and builds an
 * ongoing builder with progress at zero. set, setProgress and setContentIntent then change that
 * one builder and post it again under id 1, so each call replaces the shown notification. Called
 * before init they throw, since the fields are still null.
 */
package com.symetro.export

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

class NotificationManagement private constructor() {
    val CHANNEL_1_ID = "channel1"
    private var manager: NotificationManager? = null
    private var context: Context? = null
    private var notification: NotificationCompat.Builder? = null

    fun init(c: Context) {
        context = c
        val channel1 = NotificationChannel(
            CHANNEL_1_ID,
            "Channel 1", NotificationManager.IMPORTANCE_HIGH
        )
        channel1.description = "This is Channel 1"
        manager = context!!.getSystemService(NotificationManager::class.java)
        manager!!.createNotificationChannel(channel1)
        // Starts ongoing with empty texts and progress 0 of PROGRESS_MAX, alerting only on the
        // first post.
        notification = NotificationCompat.Builder(c, CHANNEL_1_ID)
            .setSmallIcon(R.drawable.logo_inv)
            .setContentTitle("").setContentText("")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setProgress(PROGRESS_MAX, 0, false)
    }

    operator fun set(title: String, description: String, progress: Int) {
        notification!!.setContentTitle(title).setContentText(description)
        setProgress(progress)
    }

    /**
     * progress uses the 0..PROGRESS_MAX scale; a negative value, such as -1, also clears the
     * ongoing flag, so the user can swipe the notification away.
     */
    fun setProgress(progress: Int) {
        notification!!.setProgress(PROGRESS_MAX, progress, false)
        if (progress < 0) {
            notification!!.setOngoing(false)
        }
        manager!!.notify(1, notification!!.build())
    }

    /**
     * Does nothing before init, since manager is still null; cancelAll removes every notification
     * of the app, not only id 1.
     */
    fun cancel() {
        if (this.manager != null) {
            this.manager!!.cancelAll()
        }
    }

    fun setContentIntent(notifyPendingIntent: PendingIntent?) {
        notification!!.setContentIntent(notifyPendingIntent)
        manager!!.notify(1, notification!!.build())
    }

    companion object {
        private var singleInstance: NotificationManagement? = null

        val instance: NotificationManagement?
            get() {
                // Created on first access, so instance never returns null.
                if (singleInstance == null) singleInstance = NotificationManagement()
                return singleInstance
            }
        /**
         * Scale shared with ProcessActivity's progress bars; 1000 steps let ratio / 10 give whole
         * percents.
         */
        val PROGRESS_MAX = 1000
    }
}
