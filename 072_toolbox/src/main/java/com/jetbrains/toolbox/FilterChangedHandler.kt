/*
 * Refreshes the app registry from the manager's default path whenever a filter changes, ignoring
 * the filter text.
 */
package com.jetbrains.toolbox

/**
 * Handle user defined filters being changed.
 *
 */
internal class FilterChangedHandler(private val manager: ToolboxManager) : (String) -> Unit {

  override fun invoke(p1: String) = onFilterChanged(p1)

  fun onFilterChanged(str: String) {
    manager.appRegistry.update(manager.defaultPath)
  }
}
