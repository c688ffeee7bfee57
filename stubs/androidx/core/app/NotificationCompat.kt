/*
 * Stand-in for androidx.core's NotificationCompat (an AAR that is not served here): the builder
 * members that the app calls, handed on to the framework's Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val CATEGORY_SERVICE = Notification.CATEGORY_SERVICE

    class Builder(ctx: Context, channelId: String) {
        private val b = Notification.Builder(ctx, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        @Suppress("DEPRECATION")
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { b.addAction(icon, title, intent) }
        fun setOnlyAlertOnce(v: Boolean) = apply { b.setOnlyAlertOnce(v) }
        fun setOngoing(v: Boolean) = apply { b.setOngoing(v) }
        fun setCategory(category: String?) = apply { b.setCategory(category) }
        fun build(): Notification = b.build()
    }
}
