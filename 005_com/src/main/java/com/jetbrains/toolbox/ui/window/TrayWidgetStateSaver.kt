package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.window.WindowState

/**
 * Persists the inner UI registry state when the tray widget window state becomes hidden or closed.
 */
internal class TrayWidgetStateSaver(private val trayWidget: TrayWidget) : suspend (WindowState) -> Unit {

    override suspend fun invoke(state: WindowState) {
        if (state == WindowState.Hidden || state == WindowState.Closed) {
            trayWidget.registry?.let { registry ->
                trayWidget.savedStateHolder.saveState(TrayWidgetID, registry.performSave())
            }
        }
    }
}
