package com.jetbrains.toolbox.ui.window

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Reacts to the tray widget show state. Hiding delegates directly to [TrayWidget.hideTrayWidget].
 * Showing invokes [TrayWidget.doShowWidget]; on failure the error is logged and the desired
 * showing state is reset to false.
 */
internal class TrayWidgetShowHandler(private val trayWidget: TrayWidget) : suspend (Boolean) -> Unit {

    override suspend fun invoke(visible: Boolean) {
        if (!visible) {
            trayWidget.hideTrayWidget()
            return
        }

        try {
            trayWidget.doShowWidget(trayWidget.nextShowPoint, trayWidget.screenToShowOnShow)
            coroutineScope { launch { TrayWidgetDescriptorCheck(trayWidget).invoke() } }
        } catch (ex: Throwable) {
            currentCoroutineContext().ensureActive()
            Logger.error(ex, "Unable to show widget")
            trayWidget.desiredShowingState.value = false
        }
    }
}
