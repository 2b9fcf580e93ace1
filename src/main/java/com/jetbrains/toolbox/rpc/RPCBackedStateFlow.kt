package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope

/**
 * Given a (local) [publishCoroutineScope] in which it makes sense to actually produce the values emitted into the
 * returned [StateFlow], and, given an [rpcStateFlowFactory] that is called on [publishCoroutineScope] to
 * return a (remote) [StateFlow], this will create a [StateFlow] immediately that is equal to the remote initial value
 * and then continually update it with any further emissions from the remote one.
 *
 * This allows for the correct context to move to the other participant, while the other one sees a continuously
 * updating flow, that emits also the initial and the last value.
 */
suspend fun <T> createRPCBackedStateFlow(
    publishCoroutineScope: CoroutineScope,
    rpcStateFlowFactory: suspend () -> StateFlow<T>
): kotlinx.coroutines.flow.StateFlow<T> {
    // Parented to the scope's job, so cancelling the scope makes the await below throw instead of
    // waiting forever.
    val result = CompletableDeferred<StateFlow<T>>(publishCoroutineScope.coroutineContext.job)
    publishCoroutineScope.launch {
        coroutineScope {
            val rpcStateFlow: StateFlow<T> = rpcStateFlowFactory()

            // Seeding with the remote value lets callers read a value right away.
            val resultStateFlow = MutableStateFlow(rpcStateFlow.value)
            // Must complete before collecting, because collect never returns while the remote flow
            // is open.
            result.complete(resultStateFlow)

            rpcStateFlow.collect { resultStateFlow.emit(it) }
        }
    }
    return result.await()
}

suspend fun <T> createOptionallyRPCBackedStateFlow(
    publishCoroutineScope: CoroutineScope?,
    rpcStateFlowFactory: suspend () -> StateFlow<T>
): kotlinx.coroutines.flow.StateFlow<T> {
    // Without a scope the remote flow is returned as is, with no local copy.
    if (publishCoroutineScope == null) {
        return rpcStateFlowFactory()
    }

    return createRPCBackedStateFlow(publishCoroutineScope, rpcStateFlowFactory)
}
