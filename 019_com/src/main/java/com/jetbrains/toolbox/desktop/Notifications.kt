package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.linux.linuxShowNotification
import com.jetbrains.toolbox.macos.macosShowNotification
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.win32.win32ShowNotification

/**
 * Shows a system notification that appears in the OS notification area (e.g. the macOS Notification
 * Center, Windows Action Center, or Linux desktop notifications).
 *
 * @param title The notification title (bold heading).
 * @param message The notification body text.
 * @param icon (Linux only) The notification icon; required on Linux. Ignored on other platforms.
 */
fun showSystemNotification(title: String, message: String, icon: String? = null) {
    when (Os.current) {
        Os.Linux -> {
            // On Linux a null icon throws NullPointerException here, so Linux callers must pass
            // one. Other platforms ignore it.
            linuxShowNotification(title, message, icon!!)
        }

        Os.Windows -> win32ShowNotification(title, message)
        Os.Mac -> macosShowNotification(title, message)
    }
}
