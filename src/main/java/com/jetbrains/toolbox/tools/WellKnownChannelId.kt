package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Channel ids that the app itself gives out.
 */
object WellKnownChannelId {
  /** The channel of the app itself, which updates like any other tool. */
  val toolbox: ChannelId = ChannelId("toolbox")
}
