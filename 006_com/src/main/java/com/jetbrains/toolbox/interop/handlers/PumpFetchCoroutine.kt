/*
 * Waits for the next message-queue payload and returns its bytes, or null for a null payload.
 */
package com.jetbrains.toolbox.interop.handlers

internal class PumpFetchCoroutine(private val host: NativeMessagePump) {
    suspend fun run(): ByteArray? {
        return host.messageQueue.receive().let { payload ->
            payload?.bytes
        }
    }
}
