/*
 * Holds a channel's name, version and URL as a serializable value.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ChannelInfo (val channelName: String, val channelVersion: String, val channelUrl: String)
