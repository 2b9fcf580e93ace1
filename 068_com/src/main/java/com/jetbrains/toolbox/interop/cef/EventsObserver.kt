/*
 * Feeds each UI global-state event to a collector built for the given window, suspending while
 * collection lasts.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow

class EventsObserver(private val uiGlobalState: UIGlobalState,
                     private val window: ToolboxWindow) {

    suspend fun run() {
        uiGlobalState.events.collect(windowEventCollector(window))
    }
}
