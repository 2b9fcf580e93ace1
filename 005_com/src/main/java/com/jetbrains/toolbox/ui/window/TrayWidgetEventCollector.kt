/*
 * Turns a stream of UI events into calls on the single tray widget it was given. Each show, hide
 * or close request maps to exactly one widget method. Any other event is dropped without logging.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.UIEvent
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/**
 * Forwards show, hide and close [UIEvent] requests to the tray widget. Other events are ignored.
 */
internal class TrayWidgetEventCollector(private val trayWidget: TrayWidget) : FlowCollector<UIEvent> {

    override suspend fun emit(value: UIEvent) {
        // ShowWindow calls showTrayWidget with no arguments, unlike the tray icon, which passes a
        // location.
        when (value) {
            UIEvent.ShowWindow -> {
                Logger.debug { "UIEvent.ShowWindow event received. Showing TrayWidget" }
                trayWidget.showTrayWidget()
            }

            UIEvent.HideWindow -> {
                Logger.debug { "UIEvent.HideWindow event received. Hiding TrayWidget" }
                trayWidget.hideTrayWidget()
            }

            UIEvent.CloseWindow -> {
                Logger.debug { "UIEvent.CloseWindow event received. Closing TrayWidget" }
                trayWidget.closeTrayWidget()
            }

            else -> {}
        }
    }
}
