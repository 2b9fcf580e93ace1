package com.jetbrains.toolbox.interop.bridge

/**
 * Body of the blocking read of the next message from the pump's channel.
 */
private class ReadBytesCoroutine(private val pump: NativeGuiPump) {

    /**
     * Reads the next message from the pump's channel
     *
     * @return the message bytes, or null if no message was received
     */
    suspend fun invoke(): ByteArray? = pump.channel.c()?.buffer
}
