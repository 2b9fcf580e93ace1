package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * An identifier for a channel. Use it to compare channels by IDs and SDK will figure out if they are equal or not.
 */
@Serializable
@JvmInline
value class ChannelId(val value: String)
