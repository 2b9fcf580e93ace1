/*
 * Shows the window at a requested screen point by passing that point to show as its location.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

internal class NativeApiShowHandler(
  private val window: ToolboxWindow,
) {
  operator fun invoke(
    point: Point,
  ) {
    window.show(
      location = point,
    )
  }
}
