/*
 * Forwards each refresh request to the manager, always calling refresh with true.
 */
package com.jetbrains.toolbox

/**
 * Handle a refresh request.
 *
 */
internal class RefreshRequestHandler(private val manager: ToolboxManager) : (Unit) -> Unit {

  override fun invoke(p1: Unit) = onRefreshRequested(p1)

  fun onRefreshRequested(dummy: Unit) {
    manager.refresh(true)
  }
}
