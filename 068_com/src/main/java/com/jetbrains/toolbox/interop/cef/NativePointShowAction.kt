/*
 * Function object that, when invoked with a point, shows the held window at that point.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

internal class NativePointShowAction(
	private val window: ToolboxWindow,
) : (Point) -> Unit {
	override operator fun invoke(point: Point) {
		window.show(point)
	}
}
