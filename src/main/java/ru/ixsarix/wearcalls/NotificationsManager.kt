/*
 * Posts call-style notifications for incoming and outgoing calls. Two high-importance channels are
 * registered by the notificationManager initializer, so they exist from the first use of this
 * object. Each show method looks up the number in ContactsManager to name the Person and set its
 * photo. It also builds PendingIntents that send REJECT or ANSWER actions to WCInCallService, plus
 * full-screen intents that open CallActivity. Each kind of notification is posted under a fixed
 * id, so a new one replaces the previous one of the same kind, and clearAllNotifications cancels
 * everything this app has posted.
 */
package ru.ixsarix.wearcalls

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.graphics.drawable.Icon
import ru.ixsarix.lib.Platform
import ru.ixsarix.wearcalls.services.WCInCallService

@SuppressLint("MissingPermission")
object NotificationsManager {
    /**
     * Reusing a fixed id makes each new post replace the previous notification of that kind.
     */
    const val INCOMING_CALL_NOTIFICATION_ID = 100
    const val OUTGOING_CALL_NOTIFICATION_ID = 200

    const val INCOMING_CALL_CHANNEL_ID = "incoming_calls"
    const val OUTGOING_CALL_CHANNEL_ID = "outgoing_calls"

    private val logger = AppLogger("Not.Man")
    /**
     * Lazy, but notificationManager's initializer reads it, so AppApp.instance must already exist
     * when this object is first touched.
     */
    private val context by lazy { AppApp.instance.applicationContext }


    /**
     * With high importance and public lock-screen visibility, call details appear in full even
     * while the device is locked.
     */
    val incomingCallChannel = NotificationChannel(
            INCOMING_CALL_CHANNEL_ID,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "Show notifications about incoming calls"
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    val outgoingCallChannel = NotificationChannel(
            OUTGOING_CALL_CHANNEL_ID,
            "Outgong Calls",
            NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "Show notifications about outgoing calls"
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    /**
     * apply returns the manager itself. Creating a channel whose id already exists does not reset
     * importance the user may have changed.
     */
    val notificationManager = context.getSystemService(NotificationManager::class.java).apply {
        createNotificationChannel(incomingCallChannel)
        createNotificationChannel(outgoingCallChannel)
    }

    fun clearAllNotifications() {
        logger.i("clear all notifications")
        notificationManager.cancelAll()
    }

    fun showIncomingCallNotification(source: String, number: String) {
        logger.i("show incoming call notification [$source]: $number")

        // The contact may be null. The displayed name then falls back to the number, or to "?"
        // when the number is empty.
        val contact = ContactsManager.getContactByPhone(number, true)
        if (Platform.isDebug()) {
            logger.i(contact.toString())
        }

        val rejectIntent = Intent(context, WCInCallService::class.java).apply {
            action = "REJECT"
            flags = Intent.FLAG_ACTIVITY_NO_USER_ACTION
        }
        // The reject intent uses request code 2 and the answer intent uses 1. The outgoing
        // notification builds an equal REJECT intent with code 2, so both notifications resolve to
        // the same PendingIntent.
        val rejectPendingIntent = PendingIntent.getService(
                context,
                2,
                rejectIntent,
                PendingIntent.FLAG_IMMUTABLE
        )

        val answerIntent = Intent(context, WCInCallService::class.java).apply {
            action = "ANSWER"
            flags = Intent.FLAG_ACTIVITY_NO_USER_ACTION
        }
        val answerPendingIntent = PendingIntent.getService(
                context,
                1,
                answerIntent,
                PendingIntent.FLAG_IMMUTABLE
        )

        // Casting to Int keeps the low 32 bits, which may be negative. This gives a differing
        // request code on each post, so FLAG_UPDATE_CURRENT rarely touches an earlier full-screen
        // intent.
        val uniqueRequestCode = System.currentTimeMillis().toInt()
        val fullScreenIntent = Intent(context, CallActivity::class.java).apply {
            action = "FULL_SCREEN_INCOMING_CALL"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                uniqueRequestCode,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Marked important and given the contact's photo as its icon, if the contact has one.
        val person = Person.Builder()
            .setName(contact?.name ?: number.ifEmpty { "?" })
            .setImportant(true)
            .apply {
                contact?.photo?.let {
                    setIcon(Icon.createWithBitmap(it))
                }
            }
            .build()

        // forIncomingCall shows decline and answer buttons backed by the two service intents.
        // setOngoing(false) leaves the notification dismissible.
        val notification = Notification.Builder(context, INCOMING_CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setStyle(Notification.CallStyle.forIncomingCall(person, rejectPendingIntent, answerPendingIntent))
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(false)
            .build()

        notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification)
    }

    fun showOutgoingCallNotification(source: String, number: String) {
        logger.i("show outgoing call notification [$source]: $number")

        // Unlike the incoming path, this passes false to the lookup and logs the contact in every
        // build, not only in debug builds.
        val contact = ContactsManager.getContactByPhone(number, false)
        logger.i(contact.toString())

        val rejectIntent = Intent(context, WCInCallService::class.java).apply {
            action = "REJECT"
            flags = Intent.FLAG_ACTIVITY_NO_USER_ACTION
        }
        val rejectPendingIntent = PendingIntent.getService(
            context,
            2,
            rejectIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Интент открытия Activity
        val contentIntent = Intent(context, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every outgoing post reuses and updates
        // this one content PendingIntent.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            0,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Full-screen Intent для автоматического разворачивания (важно!)
        val uniqueRequestCode = System.currentTimeMillis().toInt()
        val fullScreenIntent = Intent(context, CallActivity::class.java).apply {
            action = "FULL_SCREEN_OUTGOING_CALL"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            uniqueRequestCode,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val person = Person.Builder()
            .setName(contact?.name ?: number.ifEmpty { "?" })
            .setImportant(true)
            .apply {
                contact?.photo?.let {
                    setIcon(Icon.createWithBitmap(it))
                }
            }
            .build()

        // forOngoingCall takes only the hang-up intent. setOngoing(true) keeps the notification
        // from being swiped away until it is cancelled.
        val notification = Notification.Builder(context, OUTGOING_CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setStyle(Notification.CallStyle.forOngoingCall(person, rejectPendingIntent))
            .setContentIntent(contentPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .build()

        notificationManager.notify(OUTGOING_CALL_NOTIFICATION_ID, notification)
    }
}
