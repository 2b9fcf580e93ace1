/*
 * Acts as a settings callback that records the wrapped Channel's application and channel ids as a
 * selection.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class ActionDispatcher(private val info: Channel) : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        dispatch(settings)
    }

    fun dispatch(settings: ToolboxSettings) {
        settings.addSelection(info.applicationId, info.channelId)
    }
}
