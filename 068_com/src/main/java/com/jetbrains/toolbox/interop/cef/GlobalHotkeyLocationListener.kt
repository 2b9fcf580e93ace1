/*
 * Adapts a point callback so each point reported by the global hotkey opens the window there,
 * marked as hotkey-triggered.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

class GlobalHotkeyLocationListener(private val window: ToolboxWindow) :
    Function1<Point, Unit> {
    override fun invoke(p1: Point) {
        window.show(point = p1, fromHotkey = true)
    }
}
