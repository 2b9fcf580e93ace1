/*
 * One Air installation: channel id when installed, plus major version.
 */
package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.tools.model.ChannelId

data class AirSource(val channelId: ChannelId?, val majorVersion: String)
