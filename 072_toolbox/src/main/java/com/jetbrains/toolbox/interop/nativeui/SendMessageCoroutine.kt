/*
 * Coroutine body that sends one prepared NativeMessage, unchanged, through the handler's client.
 */
package com.jetbrains.toolbox.interop.nativeui

import kotlinx.coroutines.CoroutineScope

internal class SendMessageCoroutine(private val handler: ResultHandler, private val message: NativeMessage) :
        suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler.client.send(message)
    }

}
