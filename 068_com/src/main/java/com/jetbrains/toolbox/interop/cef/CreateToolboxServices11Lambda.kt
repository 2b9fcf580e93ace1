/*
 * Single-argument function, passed by CreateToolboxServices11 to the tray icon's withLocation,
 * that shows the held ToolboxWindow at the given Point.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

import kotlin.jvm.internal.Lambda

internal class CreateToolboxServices11Lambda(
    private val window: ToolboxWindow,
) : Lambda<Unit>(1), Function1<Point, Unit> {
    override fun invoke(p1: Point) {
        window.show(p1)
    }
}
