package com.jetbrains.toolbox.interop.bridge

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

/**
 * Forwards each received message to [client], blocking until it is handed over.
 */
private class RequestForwarder(private val client: Channel<BridgeMessage>) : (BridgeMessage) -> Unit {
    override fun invoke(request: BridgeMessage) {
        runBlocking { this@RequestForwarder.client.send(request) }
    }
}
