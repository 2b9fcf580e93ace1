package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.desktop.hotkeys.localizeHotKeyNames
import java.awt.GraphicsEnvironment
import java.awt.Taskbar
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

/**
 * Sets up the UI's integration with the operating system when not running headless:
 * localized hotkey names, the taskbar icon and the AWT event queue keeper.
 */
class App(
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) {

    init {
        // Taskbar and JFrame throw HeadlessException without a display, so all OS integration is
        // skipped in headless runs.
        if(!GraphicsEnvironment.isHeadless()) {
            // Gets the language as a state flow rather than a snapshot, so hotkey names can follow
            // later language changes.
            localizeHotKeyNames(settingsManager.settings.mapState { it.ui.language }, coroutineScope, OS.type)

            setAppIcon(Icons.appIcon)
            keepEventQueue(coroutineScope)
        }
    }

    fun setAppIcon(image: BufferedImage) {
        try {
            // getTaskbar() throws UnsupportedOperationException on unsupported platforms, so check
            // first.
            if (!Taskbar.isTaskbarSupported()) return
            val taskbar = Taskbar.getTaskbar()
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                taskbar.iconImage = image
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }
}
