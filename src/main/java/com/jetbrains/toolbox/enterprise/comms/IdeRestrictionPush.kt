/*
 * Binds a channel's IDE client to the restriction payload to deliver to it.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.tools.model.ChannelId

internal data class IdeRestrictionPush(
  val channelId: ChannelId,
  val client: StationServicesClientToIde,
  val payload: IdeRestrictionDto,
)
