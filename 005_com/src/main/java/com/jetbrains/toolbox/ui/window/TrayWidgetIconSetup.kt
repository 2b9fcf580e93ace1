package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.hotkeys.GlobalHotkeyHelper
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.theme.ThemeManager

/**
 * Initializes the tray icon when the flag is true and then handles global hotkeys. If anything
 * fails, the tray icon reference is reset and the icon hidden before the error is re-thrown.
 */
internal class TrayWidgetIconSetup(private val trayWidget: TrayWidget, private val themeManager: ThemeManager) :
    suspend (Boolean) -> Unit {

    override suspend fun invoke(enabled: Boolean) {
        if (!enabled) return

        try {
            val icon = trayWidget.trayIconManager.init {
                TrayIcon(themeManager, trayWidget.statisticsManager, trayWidget.osIntegrationManager,
                    trayWidget::toggle,
                    { trayWidget.showTrayWidget(it, null) },
                    { trayWidget.lifecycleTracker.uiExitRequest("Tray Icon Quit callback invoked") },
                    trayWidget.contextMenuActions, trayWidget.coroutineScope)
            }

            trayWidget.trayIcon.value = icon
            GlobalHotkeyHelper.handleGlobalHotkeys(trayWidget.statisticsManager, icon)
        } catch (e: Throwable) {
            trayWidget.trayIcon.value = null
            trayWidget.trayIconManager.hide()
            throw e
        }
    }
}
