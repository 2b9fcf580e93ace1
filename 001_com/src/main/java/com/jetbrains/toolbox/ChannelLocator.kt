/*
 * Contract for telling whether a channel is installed and for building one from its parts.
 */
package com.jetbrains.toolbox

import java.io.File

interface ChannelLocator {
    fun isInstalled(channel: Channel): Boolean
    fun createChannel(
        dir: File,
        applicationId: String,
        channelId: String,
        detected: Boolean
    ): Channel
}
