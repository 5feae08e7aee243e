package com.dorronex.water.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dorronex.water.MainActivity
import com.dorronex.water.R

/** The payouts notification channel and the notification shown for a payout message. */
object PayoutNotifications {
    /** Same id as the manifest's default_notification_channel_id, so FCM's own notifications use it. */
    const val CHANNEL_ID = "payouts"

    /** Creates the channel (API 26+); calling it again is harmless. */
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, "Payouts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Payouts sent to your M-PESA number and payments received"
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Posts a payout notification; tapping it opens the payments tab. Each message gets its own
     * notification id, so several payouts stay listed. Does nothing while notifications are off.
     */
    fun show(context: Context, title: String, body: String) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        val open = Intent(context, MainActivity::class.java)
            .setAction(AppLinks.ACTION_OPEN_PAYMENTS)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val tap = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_payout)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        try {
            manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
        } catch (e: SecurityException) {
            // The notification permission was withdrawn between the check and the post.
        }
    }
}
