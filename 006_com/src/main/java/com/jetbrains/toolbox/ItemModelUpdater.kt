/*
 * Sets the model icon to the default when the item has an icon, else null; the async variant does
 * nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelModel

class ItemModelUpdater : ItemSynchronizer {
    override suspend fun updateModelAsync(item: InstalledItem, model: ChannelModel) {
    }

    override fun updateModel(item: InstalledItem, model: ChannelModel) {
        model.setIcon(if (item.baseItem.icon != null) defaultIcon() else null)
    }
}
