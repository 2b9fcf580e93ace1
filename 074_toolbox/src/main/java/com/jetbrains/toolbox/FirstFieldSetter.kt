/*
 * Rebuilds channel info with the existing primary part first and the fixed value second.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelInfo
import com.jetbrains.toolbox.model.ChannelSettings

internal class FirstFieldSetter(private val value: String) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // With no existing channel info, the first argument becomes null.
        settings.setChannelInfo(ChannelInfo(settings.getChannelInfo()?.getPrimary(), value))
    }
}
