package com.jetbrains.toolbox.interop.nativeui

import kotlinx.coroutines.CoroutineScope

/**
 * Reads the next [NativeMessage] from the pump's channel and returns its data.
 */
internal class ReadBytesCoroutine(private val pump: NativeMessagePump) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? {
        val channel = pump.channel
        return channel.c()?.data
    }
}
