/*
 * Receives a channel descriptor, ignores it and only asks the controller for its model.
 */
package com.jetbrains.toolbox

internal class EventForwarder(private val controller: ChannelStateController) : (ChannelDescriptor) -> Unit {
    override fun invoke(descriptor: ChannelDescriptor) {
        controller.model()
    }
}
