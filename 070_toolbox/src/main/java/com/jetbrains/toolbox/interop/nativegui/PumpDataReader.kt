package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

// Receives the next queued payload and returns its bytes, or null if there is none.
private class PumpDataReader(private val pump: NativeMessagePump) : suspend (CoroutineScope) -> ByteArray? {
  override suspend fun invoke(scope: CoroutineScope): ByteArray? {
    val store = pump.messageQueue
    val n: MessagePayload? = store.d()
    return n?.getBytes()
  }
}
