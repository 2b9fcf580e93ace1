package com.intellij.station.comms.common.notifications

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

@Serializable
enum class NotificationType { Info, Warning, Error }

/**
 * Asks an IDE to show a notification; notifications of one [group] replace each other.
 */
@Serializable
data class IdeNotificationRequest(
  val header: String,
  val text: String,
  val notificationType: NotificationType,
  val group: String? = null,
)

/**
 * The endpoint of an IDE that shows notifications.
 */
object IdeNotificationsMetaInfo : KotlinServiceMetaInfo<IdeNotificationRequest, Unit>(IdeNotificationRequest.serializer(), Unit.serializer()) {
  override val endpoint: String
    get() = "/notifications/v1"
}
