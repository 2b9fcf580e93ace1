/*
 * Sets the application icon through the AWT Taskbar where the platform supports it, logging any
 * failure instead of throwing. The badge count is applied only on Linux; Windows and macOS ignore
 * it.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.linux.linuxSetLauncherEntryBadge
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.awt.Image
import java.awt.Taskbar
import java.awt.image.BufferedImage
import org.tinylog.kotlin.Logger

fun setAppIcon(image: BufferedImage?) {
    try {
        // Returns quietly when no taskbar exists, before getTaskbar is called.
        if (!Taskbar.isTaskbarSupported()) return
        Taskbar.getTaskbar().let { taskbar ->
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                taskbar.iconImage = image
            }
        }
    } catch (throwable: Throwable) {
        Logger.error(throwable)
    }
}

fun setAppIconBadge(count: Long) {
    when (Os.current) {
        Os.Windows -> return
        Os.Linux -> linuxSetLauncherEntryBadge(count)
        Os.Mac -> return
    }
}
