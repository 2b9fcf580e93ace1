/*
 * A callable settings action that sets the channel's install-automatically flag to the value given
 * when it was built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class SetAutoUpdateAllToolsAction(private val autoUpdate: Boolean) :
    (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.installAutomatically = autoUpdate
    }
}
