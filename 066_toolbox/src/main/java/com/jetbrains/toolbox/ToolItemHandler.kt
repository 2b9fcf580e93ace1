/*
 * Shows the default indicator only when an item's details carry extra info, clearing it otherwise,
 * and ignores item actions.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemModel

class ToolItemHandler : ItemUpdater {
    override fun updateItemModel(item: InstalledItem, model: ItemModel) {
        model.setIndicator(if (item.details.extraInfo() != null) defaultIndicator() else null)
    }

    override suspend fun onItemAction(item: InstalledItem, model: ItemModel) {
    }
}
