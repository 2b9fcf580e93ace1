/*
 * Contract for creating ChannelDescriptor values and checking whether one is registered.
 */
package com.jetbrains.toolbox

import java.io.File

interface ChannelFactory2 {
    fun createChannel(
        dir: File,
        applicationId: String,
        channelId: String,
        detected: Boolean
    ): ChannelDescriptor

    fun isRegistered(channel: ChannelDescriptor): Boolean
}
