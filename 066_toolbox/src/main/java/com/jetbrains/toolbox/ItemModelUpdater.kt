/*
 * Passes the non-empty names of configured local items from channels other than the given item's
 * to the model's telemetry context as UsedNames; the suspending refresh does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemModel
import com.jetbrains.toolbox.serialization.UsedNames

class ItemModelUpdater(private val messages: ResolverContext) : ItemUpdater {
    override fun refreshItems(item: ChannelItem, model: ItemModel) {
        val names = messages.config.localItems
            .filter { !it.itemFilter.isSameChannel(item) }
            .map { it.name }
            .filter { it.isNotEmpty() }

        model.telemetryContext(UsedNames(names))
    }

    override suspend fun refreshItemsSuspend(item: ChannelItem, model: ItemModel) {
        // no-op
    }
}
