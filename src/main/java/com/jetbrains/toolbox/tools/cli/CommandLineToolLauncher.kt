/*
 * Launches a tool for a given channel, with an optional project path or URL.
 */
package com.jetbrains.toolbox.tools.cli

import com.jetbrains.toolbox.tools.model.ChannelId

interface CommandLineToolLauncher {
    suspend fun launch(channelId: ChannelId, projectPathOrURL: String?)
}
