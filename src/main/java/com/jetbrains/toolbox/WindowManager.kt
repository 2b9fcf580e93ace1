/*
 * Exposes window state and focus as StateFlows, plus suspending calls to show or close windows.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.StateFlow

interface WindowManager {
    val windowState: StateFlow<WindowState>
    val isWindowFocused: StateFlow<Boolean>

    suspend fun showWindow()
    suspend fun closeAllWindows(): Boolean
}
