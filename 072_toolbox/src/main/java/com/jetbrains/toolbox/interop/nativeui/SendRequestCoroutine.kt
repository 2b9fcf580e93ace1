/*
 * Coroutine body that turns the stored request into a message with processResponse and sends it
 * through the submitter's client.
 */
package com.jetbrains.toolbox.interop.nativeui

import kotlin.rY
import kotlinx.coroutines.CoroutineScope

internal class SendRequestCoroutine(private val submitter: RequestSubmitter, private val request: rY):
        suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = processResponse(request)
        submitter.client.send(message)
    }

}
