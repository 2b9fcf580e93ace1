package com.jetbrains.toolbox.feed

/**
 * The feed's name for a channel id.
 */
typealias ChannelId = com.jetbrains.toolbox.tools.model.ChannelId
