/*
 * Settings callback that registers the owning channel's name and label as an app.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private class LoadCacheAction(private val owner: Channel) : (ToolboxSettings) -> Unit {
    override fun invoke(config: ToolboxSettings) {
        config.addApp(owner.name, owner.label)
    }
}
