/*
 * Flattens a StateFlow of StateFlows: value reads follow the current inner flow, and collectors
 * switch to each new inner flow; createFromSuspending exposes a flow produced asynchronously this
 * way.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@Deprecated("Use stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
fun <T> CoroutineScope.createFromSuspending(defaultValue: T, init: suspend () -> StateFlow<T>): StateFlow<T> {
    val externalFlow = MutableStateFlow<StateFlow<T>>(MutableStateFlow(defaultValue))

    launch {
        // Until init returns, value reads and collectors see defaultValue; the assignment makes
        // transformLatest drop that flow and follow the new one.
        externalFlow.value = init()
    }

    return externalFlow.flatMapState { it }
}

@Suppress("DEPRECATION")
@Deprecated("Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
fun <T1, R> StateFlow<T1>.flatMapState(transform: (T1) -> StateFlow<R>): StateFlow<R> = DerivedStateFlow(
    getValue = {
        transform(value).value
    },
    flow = transformLatest { emitAll(transform(it)) }
)
