/*
 * Collects channels whose IntelliJ configuration must be reapplied and applies it in batches:
 * requests are queued from any thread, and each synchronize call reconfigures the distinct queued
 * channels.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.intellij.IntelliJConfigurator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class VmOptionsSynchronizerImpl(
  private val toolManager: ToolManager,
  private val configurator: IntelliJConfigurator,
) : VmOptionsSynchronizer {
  private val channels: BlockingQueue<ChannelId> = LinkedBlockingQueue<ChannelId>()

  init {
    toolManager.reconfigureAll(configurator)
  }

  override fun requestSynchronization(channelId: ChannelId) {
    channels.add(channelId)
  }

  override fun synchronize() {
    val channels = mutableSetOf<ChannelId>()
    // drainTo takes only what is queued now, and the set makes a channel requested twice
    // reconfigure once.
    this@VmOptionsSynchronizerImpl.channels.drainTo(channels)
    for (channel in channels) {
      toolManager.reconfigure(channel, configurator)
    }
  }
}
