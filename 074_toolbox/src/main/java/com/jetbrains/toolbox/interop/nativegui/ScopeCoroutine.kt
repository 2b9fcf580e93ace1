package com.jetbrains.toolbox.interop.nativegui

import c.a.a.EK
import com.jetbrains.toolbox.Payload

// Sends the response built from each payload into the channel
internal fun scopeCoroutine(channel: EK<MessageBytes>): suspend (Payload) -> Unit = { scope ->
    channel.a(InteropBootstrap.toResponseOf(scope))
}
