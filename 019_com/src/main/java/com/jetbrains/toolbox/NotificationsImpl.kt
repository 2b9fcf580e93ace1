/*
 * Sends info and error messages either to the app's own UI or to the operating system. When the
 * window has focus, the message goes to UIGlobalState as an in-app notification event. Otherwise
 * it is shown as a system notification whose icon depends on the severity.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.desktop.showSystemNotification
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.platform.os.systemInfo.Os

import org.tinylog.kotlin.Logger

class NotificationsImpl(
  private val uiGlobalState: UIGlobalState,
  private val osIntegration: OSIntegrationManager,
  private val windowManager: WindowManager
) : Notifications {
  override suspend fun showInfoMessage(message: String) {
    showNotification(message, Severity.Info)
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(message, Severity.Error)
  }

  private suspend fun showNotification(message: String, severity: Severity) {
    // Focus decides the channel, and the early return means a focused window never also gets a
    // system notification.
    val isInApp = windowManager.isWindowFocused().value
    Logger.info("Show notification '$message' (inApp=$isInApp)")
    if (isInApp) {
      uiGlobalState.processEvent(UIEvent.InAppNotification(message))
      return
    }
    val title = "JetBrains Toolbox"
    showSystemNotification(
      title = title,
      text = message,
      iconPath = iconPath(severity)
    )
  }

  private fun iconPath(severity: Severity): String? {
    // Outside Linux, every severity passes a null icon path.
    if (!Os.isLinux()) {
      return null
    }
    return when (severity) {
      // The cast requires the injected integration manager to be the Linux implementation; any
      // other type throws ClassCastException.
      Severity.Info -> (osIntegration as OSIntegrationManagerLinux).linuxToolboxIcon.toString()
      Severity.Warning -> null
      // Error passes a plain icon name instead of a file path, and Warning passes no icon.
      Severity.Error -> "error"
    }
  }
}
