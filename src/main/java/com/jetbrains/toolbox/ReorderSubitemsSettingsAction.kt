/*
 * A callable settings action that rebuilds the channel's ordering, turning each subitem path into
 * one ChannelItemOrdering in the same list order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelItemOrdering
import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class ReorderSubitemsSettingsAction(private val subitemsPaths: List<String>) :
    (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        val itemOrderingSettings: MutableList<ChannelItemOrdering> = ArrayList()
        for (subitemPath in subitemsPaths) {
            itemOrderingSettings.add(ChannelItemOrdering(subitemPath))
        }
        // Assigning the list replaces any earlier ordering as a whole, so an empty path list
        // leaves the ordering empty.
        settings.ordering = itemOrderingSettings.toMutableList()
    }
}
