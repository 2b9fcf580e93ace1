/*
 * Turns item install, update and rollback requests into ItemAction values applied to the
 * BuildHistory that the HistoryProvider finds for the target item's version; uninstall instead
 * clears that version's builds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemAction

class ItemActionHandler(
  private val repository: SettingsRepository,
  private val accessor: HistoryProvider
) {
  fun install(item: AppItem) {
    val builds: BuildHistory = accessor.findBuilds(item.version)
    builds.applyAction(item, ItemAction.Install)
  }

  fun uninstall(item: AppItem) {
    accessor.clearBuilds(item.version)
  }

  fun update(newActiveItem: AppItem) {
    val builds: BuildHistory = accessor.findBuilds(newActiveItem.version)
    builds.applyAction(newActiveItem, ItemAction.Update)
  }

  /**
   * History is looked up by the rollbackTo version; instant true applies Rollback, false applies
   * Downgrade.
   */
  fun rollback(rollbackFrom: AppItem, rollbackTo: AppItem, instant: Boolean = true) {
    val builds: BuildHistory = accessor.findBuilds(rollbackTo.version)
    builds.applyAction(
      rollbackTo,
      if (instant) ItemAction.Rollback else ItemAction.Downgrade
    )
  }
}
