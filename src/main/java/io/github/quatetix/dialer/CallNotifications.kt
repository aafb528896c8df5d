/*
 * Builds the system notifications for calls. channels registers the incoming, active and missed
 * channels, and it must run before anything is posted to them. build turns a LiveCall into a
 * call-style notification whose buttons and tap target are PendingIntents from open and action.
 * missed posts a separate notification that opens the dialer. Every request code and notification
 * id comes from id(call.id), so the same call always maps to the same intents and slot.
 */
package io.github.quatetix.dialer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.net.Uri

object CallNotifications {
    const val INCOMING = "incoming-calls"
    const val ONGOING = "ongoing-calls"

    /**
     * Clearing the sign bit keeps the result non-negative, so a hash of -1 becomes 0x7fffffff. Two
     * different ids can still produce the same number.
     */
    fun id(id: String) = id.hashCode() and 0x7fff_ffff

    /**
     * Android keeps a channel's sound, vibration and importance once it exists, so changing these
     * settings here has no effect on devices where the channel was already created.
     */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                // Notifications on this channel play no sound and do not vibrate through the
                // channel.
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(ONGOING, "Active calls", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel("missed-calls", "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Every open intent has the same target and no data, so only the request code tells them
     * apart. FLAG_UPDATE_CURRENT lets a reused code replace the earlier intent.
     */
    private fun open(context: Context, id: String) = PendingIntent.getActivity(
        context,
        id(id),
        Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * "answer" opens CallActivity. Every other action goes to CallActionReceiver as a broadcast.
     * The aurora-call data and the action string keep reject, answer and end separate even though
     * they share one request code.
     */
    private fun action(context: Context, call: LiveCall, action: String) = if (action == "answer")
        PendingIntent.getActivity(
            context,
            id(call.id),
            Intent(context, CallActivity::class.java)
                .setAction(action)
                .setData(Uri.parse("aurora-call:${call.id}")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    else PendingIntent.getBroadcast(
        context,
        id(call.id),
        Intent(context, CallActionReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("aurora-call:${call.id}")),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun build(context: Context, call: LiveCall): Notification {
        val caller = Person.Builder()
            .setName(call.name)
            .setImportant(true)
            .build()
        val style = if (call.ringing)
            Notification.CallStyle.forIncomingCall(caller, action(context, call, "reject"), action(context, call, "answer"))
        else
            Notification.CallStyle.forOngoingCall(caller, action(context, call, "end"))
        // The incoming channel and the full-screen intent are used only while the call rings and
        // the call screen is not showing. In every other case the low-importance active channel is
        // used.
        val ringing = call.ringing && !Calls.screenVisible
        val builder = Notification.Builder(context, if (ringing) INCOMING else ONGOING)
            .setSmallIcon(R.drawable.ic_aurora_notification)
            .setStyle(style)
            .setContentTitle(call.name)
            .setContentText(call.label)
            .setContentIntent(open(context, call.id))
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setPublicVersion(
                Notification.Builder(context, ONGOING)
                    .setSmallIcon(R.drawable.ic_aurora_notification)
                    .setContentTitle("Aurora Dialer")
                    .setContentText(call.label)
                    .build()
            )
        if (ringing) builder.setFullScreenIntent(open(context, call.id), true)
        return builder.build()
    }

    fun missed(context: Context, call: LiveCall) {
        // Tapping the notification opens MainActivity with ACTION_DIAL and a tel: URI holding the
        // missed number.
        val intent = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_DIAL)
            .setData(Uri.fromParts("tel", call.number, null))
        val pending = PendingIntent.getActivity(
            context,
            id(call.id),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        context.getSystemService(NotificationManager::class.java).notify(
            id(call.id) + 10_000,
            Notification.Builder(context, "missed-calls")
                .setSmallIcon(R.drawable.ic_aurora_notification)
                .setContentTitle("Missed call")
                .setContentText(call.name)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build()
        )
    }
}
