/*
 * Wraps a fixed flag as a callback that writes it into channel settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

internal class EnabledFlagSetter(private val enabled: Boolean) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.setEnabled(enabled)
    }
}
