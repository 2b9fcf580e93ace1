/*
 * Emits an in-app notification when the window is focused, and otherwise a Notification event;
 * error messages take the same path as info messages.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class NotificationsWindows(private val uiGlobalState: UIGlobalState) : Notifications {

    override suspend fun showInfoMessage(message: String) {
        Logger.info("Show notification '$message' (inApp=${uiGlobalState.isWindowFocused})")
        if (uiGlobalState.isWindowFocused) {
            uiGlobalState.events.emit(UIEvent.InAppNotification(message))
        } else {
            uiGlobalState.events.emit(
                UIEvent.Notification(cutMessage(message))
            )
        }
    }

    override suspend fun showErrorMessage(message: String) = showInfoMessage(message)

    private fun cutMessage(message: String): String {
        // Long messages are cut to 252 characters plus "...", so at most 255 remain; for example,
        // a 300-character message becomes 255.
        return if (message.length > 255) {
            message.substring(0, 252) + "..."
        } else {
            message
        }
    }
}
