package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Brings the .vmoptions files of channels in line with their settings.
 */
interface VmOptionsSynchronizer {
  /**
   * Marks [channelId] for the next [synchronize].
   */
  fun requestSynchronization(channelId: ChannelId)

  /**
   * Reconfigures every channel requested since the last call.
   */
  fun synchronize()
}
