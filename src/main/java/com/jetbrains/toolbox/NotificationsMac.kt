/*
 * Shows a message inside the app when the window manager reports the window as focused. Otherwise
 * it delivers the message through NSUserNotificationCenter using Objective-C calls. Info and error
 * messages look the same.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.os.mac.interop.Foundation
import org.tinylog.kotlin.Logger

/**
 * Uses NSUserNotification to show notifications on macOS.
 */
class NotificationsMac(
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager
) : Notifications {
    private suspend fun showNotification(message: String) {
        Logger.info("Show notification '$message' (inApp=${windowManager.isWindowFocused.value})")
        if (windowManager.isWindowFocused.value) {
            uiGlobalState.events.emit(UIEvent.InAppNotification(message))
        } else {
            // It is created with "new", so this code owns it and releases it at the end, after
            // handing it to the center.
            val notification = Foundation.invoke(Foundation.getClass("NSUserNotification"), "new")
            if (OS.kernelVersion < BuildNumber("10.16")) {
                // The title is only set below kernel version 10.16
                Foundation.invoke(
                    notification, "setTitle:",
                    Foundation.nsString("JetBrains Toolbox")
                )
            }
            // Percent signs are doubled before the message becomes the informative text, so "50%"
            // is passed as "50%%".
            Foundation.invoke(notification, "setInformativeText:", Foundation.nsString(message.replace("%", "%%")))
            val center = Foundation.invoke(Foundation.getClass("NSUserNotificationCenter"), "defaultUserNotificationCenter")
            Foundation.invoke(center, "deliverNotification:", notification)
            Foundation.invoke(notification, "release")
        }
    }

    override suspend fun showInfoMessage(message: String) = showNotification(message)

    override suspend fun showErrorMessage(message: String) = showNotification(message)
}
