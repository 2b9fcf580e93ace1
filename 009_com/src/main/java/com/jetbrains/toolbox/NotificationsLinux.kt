/*
 * Shows Linux notifications and launcher badge counts over the D-Bus session bus. Info and error
 * messages go through the suspending showNotification. When the window has focus, it emits an
 * in-app UI event. Otherwise it sends a desktop notification through
 * org.freedesktop.Notifications. Update counts are broadcast as a Unity LauncherEntry Update
 * signal. D-Bus errors in both the notification and launcher paths are caught and logged rather
 * than rethrown.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

/**
 * Application notifications support for Linux.
 */
class NotificationsLinux(private val uiGlobalState: UIGlobalState) : Notifications {
  /**
   * Id of the last desktop notification, passed back to Notify so the server replaces that
   * notification. Zero asks for a new one.
   */
  private var myPreviousNotificationId: UInt32 = UInt32(0L)

  suspend override fun showInfoMessage(message: String) {
    showNotification(message, OSLinksLinux.getIconFilename())
  }

  suspend override fun showErrorMessage(message: String) {
    showNotification(message, "error")
  }

  private suspend fun showNotification(message: String, icon: String) = run {
    Logger.info("""Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})""")
    if (uiGlobalState.isWindowFocused) {
      uiGlobalState.events.emit(UIEvent.InAppNotification(message))
    }
    else {
      showNotification("JetBrains Toolbox", icon, message)
    }
  }

  override fun setUpdatesCount(count: Long) {
    // The badge is hidden for a count of zero or less. For example, 0 sends count-visible=false
    // with count=0.
    sendMessageToLauncherEntry("count-visible" to (count > 0), "count" to count)
  }

  private fun sendMessageToLauncherEntry(vararg props: Pair<String, Any?>) {
    try {
      sessionBus.sendMessage(DBusSignal(
        null,
        "/",
        "com.canonical.Unity.LauncherEntry",
        "Update",
        "sa{sv}",
        "application://jetbrains-toolbox.desktop",
        HashMap<String, Any?>().apply { putAll(props) }))
    }
    catch (e: Exception) {
      Logger.error(e, """Sending message (${props.toMap()}) to launcher failed, skipping""")
    }
  }

  /**
   * Fetched through getConnection on each access rather than kept in a field.
   */
  private val sessionBus: DBusConnection get() = DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION)

  private fun showNotification(title: String, icon: String, message: String) {
    try {
      myPreviousNotificationId = sessionBus.getRemoteObject("org.freedesktop.Notifications",
        "/org/freedesktop/Notifications",
        INotifications::class.java).Notify(title,
          myPreviousNotificationId,
          icon,
          title,
          message, emptyList(),
          mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")),
          5000)
    }
    catch (e: Exception) {
      Logger.warn(e, """Failed to show notification '$title' ('$message'), skipping""")
    }
  }
}
