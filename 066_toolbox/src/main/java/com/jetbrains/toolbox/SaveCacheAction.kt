/*
 * Settings callback that stores the owning channel's name and label as a project channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private class SaveCacheAction(private val owner: Channel) : (ToolboxSettings) -> Unit {
    override fun invoke(config: ToolboxSettings) {
        config.setProjectChannel(owner.name, owner.label)
    }
}
