/*
 * Turns incoming Firebase messages into notifications that open MainActivity when tapped, passing
 * a link along only when NavigationPolicy accepts it. Installation ids reported by Firebase are
 * stored in FcmRegistrationStore. The channel is ensured before each post, and the companion's
 * ensureNotificationChannel can also be called from elsewhere.
 */
package id.sch.smansatpi.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SmansaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        FcmRegistrationStore.saveInstallationId(this, installationId)
        Log.i(TAG, "FCM installation registered")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Prefer the notification payload; data payload keys serve as a fallback.
        val notificationTitle = message.notification?.title
            ?: message.data[KEY_TITLE]
            ?: getString(R.string.app_name)
        // A message with no body in either payload is dropped without a notification, whereas a
        // missing title falls back to the app name.
        val notificationBody = message.notification?.body
            ?: message.data[KEY_BODY]
            ?: return
        // A url that fails the host and scheme check is ignored, so tapping the notification just
        // opens the app.
        val internalUrl = message.data[KEY_URL]?.takeIf(NavigationPolicy::isInternal)

        ensureNotificationChannel(this)

        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            internalUrl?.let { putExtra("notification_url", it) }
        }
        // Different URLs get different request codes, so their PendingIntents keep separate
        // extras. FLAG_UPDATE_CURRENT replaces the extras when codes match; for example, all
        // link-less notifications share code 0.
        val pendingIntent = PendingIntent.getActivity(
            this,
            internalUrl?.hashCode() ?: 0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.smansa_gold))
            .setContentTitle(notificationTitle)
            .setContentText(notificationBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Masking with Int.MAX_VALUE keeps the low 31 bits of the clock, so the id is never
        // negative, and later posts usually add a new notification instead of replacing one.
        val notificationId = (System.currentTimeMillis() and Int.MAX_VALUE.toLong()).toInt()
        getSystemService(NotificationManager::class.java).notify(notificationId, notification)
    }

    companion object {
        private const val CHANNEL_ID = "smansa_updates"
        private const val KEY_TITLE = "title"
        private const val KEY_BODY = "body"
        private const val KEY_URL = "url"
        private const val TAG = "SmansaFcmService"

        fun ensureNotificationChannel(context: Context) {
            // Channels exist only from API 26; older versions post without one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.fcm_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.fcm_channel_description)
            }
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }
}
