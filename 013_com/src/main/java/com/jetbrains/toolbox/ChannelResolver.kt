/*
 * Contract for turning a channel descriptor into its tool history and later releasing it.
 */
package com.jetbrains.toolbox

interface ChannelResolver {
    fun resolve(channelDescriptor: ChannelDescriptor) : ToolHistory
    fun dispose(channelDescriptor: ChannelDescriptor)
}
