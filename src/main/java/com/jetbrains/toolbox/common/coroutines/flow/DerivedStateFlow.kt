package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * A [StateFlow] whose current value is read from [getValue] and whose updates are taken from [flow],
 * skipping consecutive duplicates.
 */
@Deprecated(message = "Read javadoc for details")
class DerivedStateFlow<T>(private val getValue: () -> T, private val flow: Flow<T>) : StateFlow<T> {

  /**
   * Holds exactly one element, read fresh from getValue on each access.
   */
  override val replayCache: List<T>
    get() = listOf(value)

  override val value: T
    get() = getValue()

  /**
   * A StateFlow collection never completes normally, so if the upstream flow finishes, this throws
   * instead of returning.
   */
  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    flow.distinctUntilChanged().collect(collector)
    error("Unreachable")
  }
}
