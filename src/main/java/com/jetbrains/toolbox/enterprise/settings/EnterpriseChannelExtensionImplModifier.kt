/*
 * Finds, adds, changes or drops the IDE variant of the enterprise extension in a channel's
 * extension list. Each change returns a copied channel.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.Channel

/**
 * Works on the [EnterpriseChannelExtensionImpl] of IDE channels.
 */
class EnterpriseChannelExtensionImplModifier : EnterpriseChannelExtensionModifier {
  /**
   * Frontend extensions are not matched, so a channel that has only the frontend variant gives
   * null.
   */
  override fun enterprise(channel: Channel): AbstractEnterpriseChannelExtension? =
    channel.extensions.firstNotNullOfOrNull { it as? EnterpriseChannelExtensionImpl }

  override fun withAddedExtensionIfAbsent(channel: Channel): Channel {
    // The early return means repeated calls never add a second extension.
    if (channel.extensions.any { it is EnterpriseChannelExtensionImpl }) return channel
    return channel.copy(extensions = channel.extensions + EnterpriseChannelExtensionImpl())
  }

  /**
   * A channel without the extension comes back unchanged, and block is not run.
   */
  override fun withModifiedExtension(
    channel: Channel,
    block: (AbstractEnterpriseChannelExtension) -> AbstractEnterpriseChannelExtension,
  ) = channel.copy(
    extensions = channel.extensions.map { extension ->
      if (extension is EnterpriseChannelExtensionImpl) block(extension) else extension
    }
  )

  /**
   * Removes every EnterpriseChannelExtensionImpl, duplicates included.
   */
  override fun withoutExtension(channel: Channel) =
    channel.copy(extensions = channel.extensions.filter { it !is EnterpriseChannelExtensionImpl })
}
