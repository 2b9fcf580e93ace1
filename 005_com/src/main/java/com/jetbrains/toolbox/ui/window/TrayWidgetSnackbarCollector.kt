package com.jetbrains.toolbox.ui.window

import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/**
 * Shows the tray widget when a snackbar is visible but no popup descriptor is visible and the main
 * window is not focused.
 */
internal class TrayWidgetSnackbarCollector(private val trayWidget: TrayWidget) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (!value) return

        val isVisible = trayWidget.popupDescriptor?.isVisible == true
        if (isVisible) return

        val mainWindowFocused = trayWidget.mainWindowManager.windowDescriptorState.value?.isFocused == true
        if (mainWindowFocused) return

        Logger.debug { "Snackbar has appeared, but there is no place to show it. Showing TrayWidget" }
        trayWidget.showTrayWidget()
    }
}
