package com.jetbrains.toolbox

import java.io.File

interface ChannelProvider
{
    /**
     * Create a channel from the given parameters.
     *
     * @param dir the folder
     * @param applicationId the application ID
     * @param channelId the channel ID
     * @param detected detected
     */
    fun create(dir: File, applicationId: String, channelId: String, detected: Boolean): Channel

    /**
     * Check whether the given channel matches.
     * @param channel The channel.
     */
    fun matches(channel: Channel): Boolean
}
