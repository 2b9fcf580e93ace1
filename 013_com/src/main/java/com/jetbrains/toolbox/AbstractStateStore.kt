/*
 * Tool-based load and save forward to the channel-based abstract pair that subclasses implement,
 * and updateState chains one load, an in-place change and one save.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

abstract class AbstractStateStore {
    fun loadState(tool: InstalledTool): Zga? {
        return loadState(tool.location)
    }

    fun saveState(tool: InstalledTool, state: Zga) {
        saveState(tool.location, state)
    }

    /**
     * Nothing runs when no state loads; otherwise the listener must change the state object
     * itself, because that same object is saved.
     */
    fun updateState(channel: ChannelDescriptor, listener: (Zga) -> Unit) {
        val state = loadState(channel) ?: return
        listener.invoke(state)
        saveState(channel, state)
    }

    abstract fun loadState(channel: ChannelDescriptor): Zga?
    abstract fun saveState(channel: ChannelDescriptor, state: Zga)
}
