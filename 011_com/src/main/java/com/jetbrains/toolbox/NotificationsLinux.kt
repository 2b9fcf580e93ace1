/*
 * Routes info and error messages to the user, as an in-app notification when the app window has
 * focus or otherwise as a desktop notification through the freedesktop Notifications service on
 * the session D-Bus. The public suspend methods choose the icon, the private overload picks the
 * channel, and the D-Bus overload sends the message. Each D-Bus send stores the returned id, so
 * the next notification replaces the one before it instead of stacking. Failures on the D-Bus path
 * are logged and dropped.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux(private val uiGlobalState: UIGlobalState) : Notifications {
    /**
     * Zero asks the service for a fresh notification; after each successful Notify it holds the
     * returned id, which the next call passes as the id to replace.
     */
    private var myPreviousNotificationId: UInt32 = UInt32(0L)
    override suspend fun showInfoMessage(message: String) {
        showNotification(message, StandardPaths.getLinuxToolboxIcon().toString())
    }

    override suspend fun showErrorMessage(message: String) {
        // The icon argument is the name "error" rather than a file path like the one used for info
        // messages.
        showNotification(message, "error")
    }

    private suspend fun showNotification(message: String, svg: String) {
        Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused.value})")
        // The focus flag is read twice, so the logged value and the chosen channel can differ if
        // focus changes in between.
        if (uiGlobalState.isWindowFocused.value) {
            uiGlobalState.processEvent(UIEvent.InAppNotification(message))
        } else {
            showNotification("JetBrains Toolbox", svg, message)
        }
    }

    private fun getSessionBus(): DBusConnection {
        return DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION)
    }

    /**
     * Sends a desktop notification over the session D-Bus, replacing the previous one.
     */
    private fun showNotification(title: String, svg: String, message: String) {
        try {
            val notifications = getSessionBus().getRemoteObject(
                "org.freedesktop.Notifications",
                "/org/freedesktop/Notifications",
                INotifications::class.java
            )

            // Arguments follow the Notify order: app name, id to replace, icon, summary, body,
            // actions, hints, timeout in milliseconds, so 5000 asks for about five seconds.
            myPreviousNotificationId = notifications.Notify(
                title,
                myPreviousNotificationId,
                svg,
                title,
                message,
                emptyList(),
                mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")),
                5000
            )
        } catch (e: Exception) {
            // Any failure, such as no session bus or no notification service, only logs a warning,
            // so callers never see an exception from here.
            Logger.warn(e, "Failed to show notification '$title' ('$message'), skipping")
        }
    }
}
