/*
 * Hands a collected installed item to the manager's handlers as a removal, through onRemove.
 */
package com.jetbrains.toolbox

public class ApplicationItemCollector(
  private val manager: ApplicationManager,
) {
  public suspend fun collect(item: InstalledItem) {
    manager.dispatchToHandlers { onRemove(item) }
  }
}
