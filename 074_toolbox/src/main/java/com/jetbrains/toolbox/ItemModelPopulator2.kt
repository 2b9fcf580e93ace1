/*
 * Fills an ItemModel for one item from the settings' config location and the names from
 * ItemNameResolver. The resolver supplies the item's own key, its display name and the names of
 * other stored items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemModel
import com.jetbrains.toolbox.model.ItemModelData

class ItemModelPopulator2(
    private val settings: SettingsManager,
    private val resolver: ItemNameResolver
) : ItemUpdater {

    override fun update(item: AppItem, model: ItemModel) {
        val configLocation = settings.configLocation

        val itemModel = ItemModelData(
            isOnline = item.isInstalled() && item.feedItem().version() != null,
            canGoToSettings = configLocation != null,
            settingsPath = configLocation,
            originalItemName = resolver.buildItemKey(item),
            itemName = resolver.getItemName(item),
            installedChannels = resolver.groupItemsByName(item).keys.toList()
        )

        model.setData(itemModel)
    }

    override suspend fun updateSuspend(item: AppItem, model: ItemModel) {}

    companion object {
        internal val strings = arrayOf<String>(
            "=\u001d\u0016",
            "&\u0016/\u001dh\u0016/\u001d>2\u000fq./",
            "\'/\u001fV\u0017\u00161\u0017~\u0016",
            "\u0003wN\\\'q"
        )
    }
}
