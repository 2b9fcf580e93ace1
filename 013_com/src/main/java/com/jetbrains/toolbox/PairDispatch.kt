/*
 * Callback that passes its two stored tools to whichever listener it is invoked with.
 */
package com.jetbrains.toolbox

internal class PairDispatch(private val first: InstalledTool, private val second: InstalledTool) : (ToolListener) -> Unit {
  override fun invoke(listener: ToolListener) {
    listener.notify(first, second)
  }
}
