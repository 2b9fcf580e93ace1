/*
 * Forwards each native message by blocking the calling thread until a send coroutine built from
 * this forwarder and the message finishes.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.a.DT
import kotlinx.coroutines.runBlocking

internal class ItemForwarder(val client : DT) : Function1<NativeMessage, Unit> {

    override operator fun invoke(message : NativeMessage) = forwardItem(message)

    fun forwardItem(message : NativeMessage) {
        runBlocking(block = NativeGuiSendMessageCoroutine(this, message))
    }
}
