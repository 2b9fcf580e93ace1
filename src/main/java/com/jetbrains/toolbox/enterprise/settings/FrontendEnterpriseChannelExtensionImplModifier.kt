/*
 * Finds, adds, transforms or removes the FrontendEnterpriseChannelExtensionImpl entry in a
 * Channel's extension list. Every change returns a channel built with copy rather than altering
 * the one passed in.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.Channel

class FrontendEnterpriseChannelExtensionImplModifier : EnterpriseChannelExtensionModifier {
  /**
   * Returns the first matching entry, or null when none is present.
   */
  override fun enterprise(channel: Channel): AbstractEnterpriseChannelExtension? =
    channel.extensions.firstNotNullOfOrNull { it as? FrontendEnterpriseChannelExtensionImpl }

  override fun withAddedExtensionIfAbsent(channel: Channel): Channel {
    // Returns the same channel when an entry already exists, so repeated calls never add a second
    // one.
    if (channel.extensions.any { it is FrontendEnterpriseChannelExtensionImpl }) return channel
    return channel.copy(extensions = channel.extensions + FrontendEnterpriseChannelExtensionImpl())
  }

  /**
   * Applies block to each matching entry and keeps list order; with no match, the extensions stay
   * the same.
   */
  override fun withModifiedExtension(
    channel: Channel,
    block: (AbstractEnterpriseChannelExtension) -> AbstractEnterpriseChannelExtension,
  ) = channel.copy(
    extensions = channel.extensions.map { extension ->
      if (extension is FrontendEnterpriseChannelExtensionImpl) block(extension)
      else extension
    }
  )

  /**
   * Drops every matching entry, not only the first one.
   */
  override fun withoutExtension(channel: Channel) =
    channel.copy(extensions = channel.extensions.filter { it !is FrontendEnterpriseChannelExtensionImpl })
}
