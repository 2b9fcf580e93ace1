/*
 * Shows Linux notifications, routing them inside the app while its window has focus and otherwise
 * to the desktop over D-Bus. Both public methods share one path and differ only in the icon.
 * Desktop notifications go to the freedesktop notification service. Each one passes the id
 * returned by the previous call, so the newest notification replaces the last.
 */
package com.jetbrains.toolbox

import kotlin.collections.emptyList
import kotlin.collections.mapOf
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux(
  private val uiGlobalState: UIGlobalState,
  private val windowManager: WindowManager
) : Notifications {
  /**
   * Zero asks the server for a new notification; later calls pass the last returned id so the
   * previous one is replaced.
   */
  private var myPreviousNotificationId: UInt32 = UInt32(0)

  override suspend fun showInfoMessage(message: String) {
    showNotification(message, StandardPaths.getLinuxToolboxIcon().toString())
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(message, "error")
  }

  private suspend fun showNotification(message: String, icon: String) {
    Logger.info("Show notification '$message' (inApp=${windowManager.isWindowFocused.value})")

    if (windowManager.isWindowFocused.value) {
      uiGlobalState.events.emit(UIEvent.InAppNotification(message))
    }
    else {
      showNotification("JetBrains Toolbox", icon, message)
    }
  }

  /**
   * The getter calls getConnection on every access instead of caching the connection in this
   * class.
   */
  private val sessionBus: DBusConnection
    get() = DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION)

  private fun showNotification(title: String, icon: String, message: String) {

    try {
      val remoteObject: INotifications =
        sessionBus.getRemoteObject("org.freedesktop.Notifications", "/org/freedesktop/Notifications", INotifications::class.java)

      // Arguments follow the freedesktop Notify signature: app name, replaces id, icon, summary,
      // body, actions, hints and a 5000 ms expiry; the desktop-entry hint ties the popup to the
      // launcher entry.
      myPreviousNotificationId = remoteObject.Notify(title,
                                                     myPreviousNotificationId,
                                                     icon,
                                                     title,
                                                     message,
                                                     emptyList(),
                                                     mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")), 5000)
    }
    catch (e: Exception) {
      // On failure the exception is logged and dropped, and the previous id is left unchanged.
      Logger.warn(e, "Failed to show notification '$title' ('$message'), skipping")
    }
  }
}
