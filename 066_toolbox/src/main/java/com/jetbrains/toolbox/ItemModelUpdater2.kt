/*
 * Fills an ItemModel in one synchronous step. update reads the settings manager's user id and asks
 * the label resolver for the item's key, its label and the labels grouped from other registry
 * items. It then builds one ItemViewModel from these values and hands it to the model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemModel
import com.jetbrains.toolbox.serialization.ItemViewModel
import kotlin.b.pM

class ItemModelUpdater2(private val settingsManager: SettingsManager, private val labelResolver: ItemLabelResolver) : ItemUpdater {

    override suspend fun updateAsync(item: ChannelItem, model: ItemModel) {
    }

    override fun update(item: ChannelItem, model: ItemModel) {
        val userId = settingsManager.userId

        val viewModel = ItemViewModel(item.isDisabled && (item.details.productInfo != null),
                                      userId != null,
                                      userId,
                                      labelResolver.buildKey(item),
                                      labelResolver.resolveLabel(item),
                                      pM.h(labelResolver.groupByName(item).keys))
        model.update(viewModel)
    }
}
