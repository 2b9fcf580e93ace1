package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings2
import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.NameList2

class ItemModelPopulator(private val source: ModelProvider) : ItemHandler2 {
    override suspend fun handleAsync(item: InstalledTool, model: AppSettings2) {
    }
    // lists the non-empty names of the channels whose current item does not match this item
    override fun handle(item: InstalledTool, model: AppSettings2) {
        model.customNames = NameList2 (source.state.channels().filterNot { channel: FeedState -> channel.currentItem.hasSameInstallPath(item) }
            .map { channel: FeedState -> channel.channelName }.filter { name: String -> name.isNotEmpty() })
    }
}
