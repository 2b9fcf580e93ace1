/*
 * Queues channel ids from requestSynchronization and reconfigures them in batches on synchronize.
 * Building the object first reconfigures every tool once.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.intellij.IntelliJConfigurator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class VmOptionsSynchronizerImpl(
    private val toolManager: ToolManager,
    private val configurator: IntelliJConfigurator
) :
    VmOptionsSynchronizer {

    private val channels: BlockingQueue<ChannelId> = LinkedBlockingQueue<ChannelId>()

    init {
        toolManager.reconfigureAll(configurator as ToolConfigurator)
    }

    override fun requestSynchronization(channelId: ChannelId) {
        channels.add(channelId)
    }

    override fun synchronize() {
        val updatedChannels = LinkedHashSet<ChannelId>()

        // drainTo takes what is queued now into an ordered set, so a channel requested twice is
        // reconfigured once, in first-request order; later requests wait for the next call.
        channels.drainTo(updatedChannels)

        updatedChannels.forEach {
            toolManager.reconfigure(it, configurator)
        }
    }
}
