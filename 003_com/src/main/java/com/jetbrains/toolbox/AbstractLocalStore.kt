/*
 * Reads and writes fR configs keyed by ChannelInfo, leaving storage to subclasses; the
 * InstalledApp overloads resolve the channel through getChannelInfo and delegate.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

abstract class AbstractLocalStore {

    abstract fun read(channelInfo: ChannelInfo): fR?

    abstract fun write(channelInfo: ChannelInfo, config: fR)

    fun read(app: InstalledApp): fR? {
        return read(app.getChannelInfo())
    }

    fun write(app: InstalledApp, config: fR) {
        write(app.getChannelInfo(), config)
    }

    /**
     * When read returns null, neither fn nor write runs; fn edits the config in place before it is
     * written back.
     */
    fun consume(channel: ChannelInfo, fn: (fR) -> Unit) {
        val config = read(channel)
        if (config != null) {
            fn.invoke(config)
            write(channel, config)
        }
    }

    companion object {
        val reader = JsonFieldReader()
    }

}
