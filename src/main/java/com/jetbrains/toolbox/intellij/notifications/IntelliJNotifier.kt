package com.jetbrains.toolbox.intellij.notifications

import org.tinylog.kotlin.Logger

/**
 * Shows notifications in the running IDEs.
 */
interface IntelliJNotifier {
  /**
   * Sends [notification] to the IDE of its tool and hands the IDE's answer to it; nothing happens
   * when the IDE doesn't run or doesn't answer.
   */
  suspend fun showNotification(notification: IntelliJNotification)
}

class IntelliJNotifierImpl(private val intelliJResponseManager: IntelliJResponseManager) : IntelliJNotifier {
  override suspend fun showNotification(notification: IntelliJNotification) {
    val response = try {
      intelliJResponseManager.postNotificationToIntelliJServer(notification.toolInstance, notification.apiPath, notification.toApiNotification())
    } catch (e: IntelliJResponseManager.TooManyRequestsException) {
      Logger.info("The IDE of ${notification.toolInstance.channel.installationDirectory} refused the notification ${notification.apiPath}: ${e.message}")
      null
    } ?: return
    notification.handle(response)
  }
}
