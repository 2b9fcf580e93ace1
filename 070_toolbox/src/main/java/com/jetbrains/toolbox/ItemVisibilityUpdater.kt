/*
 * Sets a product's extraData to the shared EmptyObject when the installed item has marketing data,
 * and to null otherwise; the async hook does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProductSettings

class ItemVisibilityUpdater : ItemHandler {
    override suspend fun updateItemAsync(item: InstalledItem, model: ProductSettings) {
        // Nothing to update asynchronously.
    }

    override fun updateItem(item: InstalledItem, model: ProductSettings) {
        model.extraData = if (item.item.marketing == null) null else EmptyObject
    }
}
