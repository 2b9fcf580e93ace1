/*
 * Extension helpers that wait for a non-null element, derive StateFlows from a parent through map
 * or flatMapLatest, and report value changes.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

suspend fun <T> Flow<T?>.firstNotNull(): T {
  // first suspends until the predicate matches, so the !! only restates that check; it throws if
  // the flow completes without a non-null element.
  return first { it != null }!!
}

@Deprecated("Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
fun <T1, R> StateFlow<T1>.mapState(transform: T1.() -> R): StateFlow<R> {
  return DerivedStateFlow(getParentValue = { transform(value) }, flow = this.map(transform))
}

@Deprecated("Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
fun <T1, R> StateFlow<T1>.flatMapState(transform: (T1) -> StateFlow<R>): StateFlow<R> {
  // The first lambda applies transform to the parent's current value and reads the inner
  // StateFlow, while flatMapLatest drops the previous inner flow whenever the parent emits.
  return DerivedStateFlow({ transform(value).value }, flatMapLatest(transform))
}

suspend fun <T : Any?> StateFlow<T>.onChange(operation: suspend (old: T, new: T) -> Unit) {
  // Seeds the two-argument overload with the value current at call time.
  onChange(value, operation)
}
