/*
 * Routes Windows notifications as UI events, in-app while the window has focus and as a tray
 * notification otherwise; errors go through the same path as info messages.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class NotificationsWindows(
  private val uiGlobalState: UIGlobalState,
  private val windowManager: WindowManager
) : Notifications {
  override suspend fun showInfoMessage(message: String) {
    Logger.info("Show notification '$message' (inApp=${windowManager.isWindowFocused.value})")

    if (windowManager.isWindowFocused.value) {
      uiGlobalState.events.emit(UIEvent.InAppNotification(message))
    }
    else {
      uiGlobalState.events.emit(UIEvent.Notification(cutMessage(message)))
    }
  }

  override suspend fun showErrorMessage(message: String) {
    showInfoMessage(message)
  }


  /**
   * Limits tray text to 255 characters; a 300-character message becomes its first 252 characters
   * plus "...".
   */
  private fun cutMessage(message: String): String {
    val maxTrayMessageLength = 255
    return if (message.length > maxTrayMessageLength) {
      message.substring(0, maxTrayMessageLength - "...".length) + "..."
    } else {
      message
    }
  }
}
