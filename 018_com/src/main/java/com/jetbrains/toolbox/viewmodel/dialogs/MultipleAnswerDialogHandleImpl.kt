/*
 * Hands out answers one request at a time: request publishes a one-shot callback in the shared
 * flow and suspends until something calls it with a string, while close completes the shared
 * closed signal.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MultipleAnswerDialogHandleImpl(
    private val inputRequestFlow: MutableStateFlow<((String) -> Unit)?>,
    private val closed: CompletableDeferred<Unit>,
) : MultipleAnswerDialogHandle {
    private val requestMutex = Mutex()

    override suspend fun request(): String {
        // The lock keeps concurrent callers from overwriting each other's published callback;
        // later callers wait their turn.
        return requestMutex.withLock {
            val answerChannel = CompletableDeferred<String>()
            inputRequestFlow.value = {
                inputRequestFlow.value = null
                answerChannel.complete(it)
            }
            answerChannel.await()
        }
    }

    override suspend fun close() {
        closed.complete(Unit)
    }
}
