/*
 * A callable settings action that sets the channel's filter to the given local filter, converted
 * to its settings form.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class SkipUpdateAction(private val filter: LocalApplicationsFilter): (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.setFilter(filter.toFilterInSettings())
    }
}
