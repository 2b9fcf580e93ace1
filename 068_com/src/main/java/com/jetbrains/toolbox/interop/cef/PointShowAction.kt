/*
 * A function object that passes each Point it receives to the window's show method.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

internal class PointShowAction(
    private val window: ToolboxWindow
) : (Point) -> Unit {

    override fun invoke(point: Point) {
        window.show(point)
    }
}
