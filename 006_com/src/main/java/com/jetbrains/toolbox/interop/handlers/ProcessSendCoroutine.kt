/*
 * Builds a reply for the wrapper through InteropServer and suspends until the sender channel
 * accepts it.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.Wrapper
import kotlinx.coroutines.channels.Channel

internal class ProcessSendCoroutine(private val sender: Channel<NativeMessagePayload?>) {
    suspend fun run(wrapper: Wrapper) {
        sender.send(InteropServer.replyFor(wrapper))
    }
}
