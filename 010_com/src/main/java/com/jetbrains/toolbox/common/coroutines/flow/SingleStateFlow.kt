/*
 * A StateFlow fixed at one value that never changes.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class SingleStateFlow<T>(override val value: T) : StateFlow<T> {

  override val replayCache: List<T>
    get() = listOf(value)

  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    collector.emit(value)
    // StateFlow collection never completes normally, so after the single emit this suspends until
    // the collector is cancelled.
    awaitCancellation()
  }
}
