/*
 * Gives a channel a new identifier carrying the supplied name while keeping its previous suffix,
 * or a null suffix when no channel was set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelIdentifier
import com.jetbrains.toolbox.model.ChannelSettings

internal class ProfileNameUpdater(private val name: String) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) = applyName(settings)

    fun applyName(channel: ChannelSettings) {
        channel.channel = ChannelIdentifier(name, channel.channel?.suffix)
    }
}
