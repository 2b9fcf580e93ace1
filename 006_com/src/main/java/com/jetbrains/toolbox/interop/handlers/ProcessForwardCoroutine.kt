/*
 * Passes a payload unchanged into the forwarder channel, suspending until the channel accepts it.
 */
package com.jetbrains.toolbox.interop.handlers

import kotlinx.coroutines.channels.Channel

internal class ProcessForwardCoroutine(private val forwarder: Channel<NativeMessagePayload?>) {
    suspend fun run(payload: NativeMessagePayload) {
        forwarder.send(payload)
    }
}
