/*
 * Builds UpdateFilter values either from a feed item, where the metadata is null and the installed
 * list is empty, or from saved channel settings, where all four fields are copied from the stored
 * update filter. Settings input is rejected with an exception unless it carries a channel id.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.FeedItem

class ItemInfoFactory private constructor() {

    fun createFromItem(item: FeedItem): UpdateFilter {
        return UpdateFilter(
            channelId = item.channelId(),
            buildNumber = item.buildNumber(),
            metadata = null,
            installedItems = listOf()
        )
    }

    fun createFromEntry(item: AppItem): UpdateFilter {
        return createFromItem(item.feedItem())
    }

    /**
     * Throws IllegalStateException when the settings are null or their channel id is null or
     * empty, so callers get a filter only if it has a usable channel.
     */
    fun createFromJson(json: ChannelSettings?): UpdateFilter {
        val data = json
        if (data != null) {
            val channelName = data.updateFilter().channelId()
            if (!channelName.isNullOrEmpty()) {
                val channelId = data.updateFilter().channelId() ?: ""
                return UpdateFilter(
                    channelId,
                    data.updateFilter().buildNumber(),
                    data.updateFilter().metadata(),
                    data.updateFilter().installedItems()
                )
            }
        }
        throw IllegalStateException(strings[2])
    }

    companion object {
        internal val strings = arrayOf<String>(
            "A\u00056!CJp@ \u001B~S5p!\':g2\'\u001E(",
            "\u0010Y(\'C",
            "L:.dV5w`b"
        )
    }
}
