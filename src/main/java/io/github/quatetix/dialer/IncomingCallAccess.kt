/*
 * Reports whether incoming-call alerts can reach the user and turns the first missing capability
 * into a message, a settings key and help text. read samples NotificationManager once, and the
 * derived properties are recomputed from the three flags.
 */
package io.github.quatetix.dialer

import android.app.NotificationManager
import android.content.Context
import android.os.Build

data class IncomingCallAccess(
    val notifications: Boolean = true,
    val fullScreen: Boolean = true,
    val highImportance: Boolean = true,
) {
    /**
     * Checks run in a fixed order, so with notifications off the other flags are ignored. When all
     * three are true the result is null.
     */
    val issue: String? get() = when {
        !notifications -> "Incoming call notifications are off"
        !highImportance -> "Incoming call pop-up alerts are off"
        !fullScreen -> "Full-screen incoming calls are off"
        else -> null
    }
    val setting: String get() = when {
        !notifications -> "notifications"
        !highImportance -> "incoming-alerts"
        else -> "fullscreen"
    }
    val help: String get() = when {
        !notifications -> "Allow call notifications so incoming calls can reach you."
        !highImportance -> "Enable Pop on screen for Incoming calls in Android settings."
        else -> "Allow full-screen alerts to show Answer and Decline above the lock screen."
    }

    companion object {
        fun read(context: Context): IncomingCallAccess {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Full-screen permission counts as granted before Android 14, and a missing incoming
            // channel counts as high importance.
            return IncomingCallAccess(
                manager.areNotificationsEnabled(),
                Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent(),
                (manager.getNotificationChannel(CallNotifications.INCOMING)?.importance ?: NotificationManager.IMPORTANCE_HIGH) >=
                    NotificationManager.IMPORTANCE_HIGH,
            )
        }
    }
}
