/*
 * Reports a compose window through one of two callbacks, chosen by the mode fixed at construction.
 * In window mode, gaining focus counts as shown. Otherwise, losing focus counts as hidden.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.awt.ComposeWindow

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

class ToolboxWindowFocusListener(
    private val windowMode: Boolean,
    private val onWindowShown: (ComposeWindow) -> Unit,
    private val onWindowHidden: (ComposeWindow) -> Unit) :
    WindowFocusListener {
    /**
     * Gates only the hide callback. Setting it false stops focus loss from hiding the window,
     * while focus gains in window mode still report.
     */
    var enabled: Boolean = true

    override fun windowGainedFocus(e: WindowEvent) {
        if (windowMode) onWindowShown.invoke(e.window as ComposeWindow)
    }

    override fun windowLostFocus(e: WindowEvent) {
        if (!windowMode && enabled) onWindowHidden.invoke(e.window as ComposeWindow)
    }
}
