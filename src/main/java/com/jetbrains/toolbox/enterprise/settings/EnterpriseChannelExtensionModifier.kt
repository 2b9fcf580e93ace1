package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.Channel

/**
 * Reads and changes the enterprise part of a channel; one implementation for the IDE channels and
 * one for the frontend channels of remote development.
 */
interface EnterpriseChannelExtensionModifier {
  /**
   * The enterprise part of [channel], null when it has none.
   */
  fun enterprise(channel: Channel): AbstractEnterpriseChannelExtension?

  /**
   * [channel] with an empty enterprise part added, unless it has one.
   */
  fun withAddedExtensionIfAbsent(channel: Channel): Channel

  /**
   * [channel] with its enterprise part replaced by what [block] makes of it.
   */
  fun withModifiedExtension(
    channel: Channel,
    block: (AbstractEnterpriseChannelExtension) -> AbstractEnterpriseChannelExtension,
  ): Channel

  /**
   * [channel] without its enterprise part.
   */
  fun withoutExtension(channel: Channel): Channel
}
