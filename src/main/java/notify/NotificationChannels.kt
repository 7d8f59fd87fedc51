/*
 * Builds and configures the app's two notification channels under fixed ids: a low-importance one
 * for the BLE foreground service, with no badge, and a high-importance one for incoming messages.
 * The configure methods only set fields on the channel they are given.
 */
package notify

import android.app.NotificationChannel
import android.app.NotificationManager

/** The app's notification channels: the BLE keep-alive service and incoming messages. */
object NotificationChannels {
    const val SERVICE_CHANNEL_ID = "dalora_native_ble"
    const val MESSAGE_CHANNEL_ID = "dalora_messages"

    fun createServiceChannel() = NotificationChannel(SERVICE_CHANNEL_ID, "BLE", NotificationManager.IMPORTANCE_LOW)

    fun configureServiceChannel(channel: NotificationChannel) {
        channel.description = "BLE сервис"
        channel.setShowBadge(false)
    }

    fun createSecondaryChannel() = NotificationChannel(MESSAGE_CHANNEL_ID, "Сообщения", NotificationManager.IMPORTANCE_HIGH)

    fun configureSecondaryChannel(channel: NotificationChannel) {
        channel.description = "Входящие сообщения"
    }
}
