/*
 * A StateFlow with a fixed value: each collector receives it once and then stays suspended until
 * cancelled.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

@Deprecated("Use singleStateFlow instead", ReplaceWith("singleStateFlow(value)", "com.jetbrains.toolbox.common.coroutines.flow.singleStateFlow"))
class SingleStateFlow<T>(override val value: T) : StateFlow<T> {

  override val replayCache: List<T>
    get() = listOf(value)
  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    collector.emit(value)
    // Never resumes, so collect ends only by cancellation, as the Nothing return type requires.
    suspendCancellableCoroutine<Nothing> { }
  }
}
