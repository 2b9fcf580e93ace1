/*
 * Stores a snapshot of the filter into channel settings; the snapshot is taken each time the
 * callback runs, not at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

internal class ProviderValueSetter(private val provider: UpdateFilter) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.setFilterSnapshot(provider.toSnapshot())
    }
}
