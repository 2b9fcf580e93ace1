/*
 * Sets the model's action state to an empty JSON object when the item has an active install, else
 * to null; updateSuspend does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemModel

internal class ActionStateUpdater : ItemUpdater {

  override suspend fun updateSuspend(item: AppItem, model: ItemModel) {

  }

  override fun update(item: AppItem, model: ItemModel) {
    val activeInstall = item.details().activeInstall()
    val actionEnabled = (activeInstall != null)
    model.setActionState(if (actionEnabled) JsonHelpers.getEmptyObject() else null)
  }
}
