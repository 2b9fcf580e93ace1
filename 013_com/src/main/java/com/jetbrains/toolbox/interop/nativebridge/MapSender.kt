/*
 * Converts a name and value pair with toPairMessageBuffer and sends it into the channel, blocking
 * the caller until the channel accepts it.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.Zc.Za.Zc.Zl.Zga
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

internal class MapSender(private val sink: Channel<MessageBuffer>) : (Pair<String, Zga>) -> Unit {
    override fun invoke(p1: Pair<String, Zga>) = send(p1)

    fun send(m: Pair<String, Zga>) = runBlocking { sink.send(m.toPairMessageBuffer()) }
}
