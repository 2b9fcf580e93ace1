package com.jetbrains.toolbox.interop.bridge

import com.a.a.c.j.fR

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

/**
 * Forwards each received pair to [client], blocking until it is handed over.
 */
private class UpdateForwarder(private val client: Channel<Pair<String, fR>>) : (Pair<String, fR>) -> Unit {
    override fun invoke(request: Pair<String, fR>) {
        runBlocking { this@UpdateForwarder.client.send(request) }
    }
}
