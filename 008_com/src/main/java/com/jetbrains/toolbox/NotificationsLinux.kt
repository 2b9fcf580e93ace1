/*
 * Shows a message inside the app through the UI event flow when the window is focused. Otherwise
 * it sends a desktop notification over the D-Bus session bus to the freedesktop Notifications
 * service. Info messages carry the Toolbox icon name, and errors carry the icon name "error". The
 * id that each Notify call returns is stored and sent back as replaces_id on the next call, so a
 * new desktop notification replaces the previous one instead of stacking.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux(private val uiGlobalState: UIGlobalState) : Notifications {
    /**
     * Zero asks the service for a fresh notification instead of replacing an earlier one.
     */
    private var myPreviousNotificationId = UInt32(0)

    override suspend fun showInfoMessage(message: String) = showNotification(message, StandardPaths.linuxToolboxIconFilename)

    override suspend fun showErrorMessage(message: String) = showNotification(message, "error")

    private suspend fun showNotification(message: String, icon: String) {
        Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
        if (uiGlobalState.isWindowFocused) {
            uiGlobalState.events.emit(UIEvent.InAppNotification(message))
        } else {
            showNotification("JetBrains Toolbox", icon, message)
        }
    }

    private fun getSessionBus(): DBusConnection {
        return DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION)
    }

    private fun showNotification(title: String, icon: String, message: String) {
        // Any failure is logged as a warning and skipped, and the stored id stays as it was.
        try {
            val dbus = getSessionBus()
            val rn = dbus.getRemoteObject("org.freedesktop.Notifications", "/org/freedesktop/Notifications", INotifications::class.java)
            val myPreviousNotificationId1 = rn.Notify(
                /* app_name */ title,
                /* replaces_id */ myPreviousNotificationId,
                /* app_icon */ icon,
                /* summary */ title,
                /* body */ message,
                /* actions */ listOf(),
                /* hints */ mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")),
                /* expire_timeout */ 5000 // milliseconds
            )
            myPreviousNotificationId = myPreviousNotificationId1
        } catch (e: Exception) {
            Logger.warn(e, "Failed to show notification '$title' ('$message'), skipping")
        }
    }
}
