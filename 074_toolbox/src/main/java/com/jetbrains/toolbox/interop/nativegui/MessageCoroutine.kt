package com.jetbrains.toolbox.interop.nativegui

import c.a.a.EK

// Forwards each message into the channel
internal fun messageCoroutine(channel: EK<MessageBytes>): suspend (MessageBytes) -> Unit = { message ->
    channel.a(message)
}
