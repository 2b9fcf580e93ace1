/*
 * Adds to the model a UsedNamesConfig holding the non-empty names of current channel entries whose
 * matcher does not match the item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemModel
import com.jetbrains.toolbox.model.UsedNamesConfig

class ItemModelPopulator(private val dataSource: ChannelManager) : ItemUpdater {

    override fun update(item: ToolboxItem, model: ItemModel) {
        dataSource.current().entries().filter {
            !it.matcher().matches(item)
        }.map { it.name() }.filter { it.isNotEmpty() }.let {
            model.addConfig(UsedNamesConfig(it))
        }
    }

    /**
     * The body is empty, so suspending callers add no config.
     */
    override suspend fun updateSuspend(item: ToolboxItem, model: ItemModel) {
    }
}
