/*
 * Rebuilds channel info with the fixed value first and the existing secondary part kept second.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelInfo
import com.jetbrains.toolbox.model.ChannelSettings

internal class SecondFieldSetter(private val value: String): (ChannelSettings) -> Unit  {
    override fun invoke(settings: ChannelSettings) {
        // With no existing channel info, the second argument becomes null.
        settings.setChannelInfo(ChannelInfo(value, settings.getChannelInfo()?.getSecondary()))
    }
}
