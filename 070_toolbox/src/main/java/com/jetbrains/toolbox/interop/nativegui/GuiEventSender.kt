package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Dq
import com.jetbrains.toolbox.NamedEntry

// Converts an entry to a payload and sends it to the channel.
private class GuiEventSender(private val store: Dq<MessagePayload>) : suspend (NamedEntry) -> Unit {
  override suspend fun invoke(event: NamedEntry) {
    val payload: MessagePayload = InteropHandler.convert(event)
    store.a(payload)
  }
}
