/*
 * Fills a channel model with the non-empty names of every source item except the one being
 * populated; the async variant does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelModel
import com.jetbrains.toolbox.model.ItemNameList

internal class ItemNameCollector(private val source: EventSink) : ItemSynchronizer {

    override fun populateModel(item: InstalledItem, model: ChannelModel) {
        val otherItems = source.model().items()
                .filterNot { it.identity().matches(item) }
                .map { it.name() }
                .filter { it.isNotEmpty() }

        model.update(ItemNameList(otherItems))
    }

    override suspend fun populateModelAsync(item: InstalledItem, model: ChannelModel) = Unit
}
