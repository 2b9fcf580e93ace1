/*
 * Coroutine body that builds a message with processResponse from the session's parameterName and
 * sends it through the session's client.
 */
package com.jetbrains.toolbox.interop.nativeui

import kotlinx.coroutines.CoroutineScope

internal class SendDataCoroutine(private val sessionState: SessionState):
        suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = processResponse(sessionState.parameterName)
        sessionState.client.send(message)
    }

}
