/*
 * Sends a title and message as a system notification through the helper for the current operating
 * system, with one branch for each Os value.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.linux.linuxShowNotification
import com.jetbrains.toolbox.macos.macosShowNotification
import com.jetbrains.toolbox.win32.win32ShowNotification

fun showSystemNotification(title: String, message: String) {
    when (Os.current) {
        Os.Linux -> linuxShowNotification(title, message, "")
        Os.Windows -> win32ShowNotification(title, message)
        Os.Mac -> macosShowNotification(title, message)
    }
}
