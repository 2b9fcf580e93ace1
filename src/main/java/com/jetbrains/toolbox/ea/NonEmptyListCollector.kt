package com.jetbrains.toolbox.ea

import kotlinx.coroutines.flow.FlowCollector

/**
 * Does not forward empty list to the downstream collector.
 */
internal class NonEmptyListCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Values must be Lists at runtime, or the cast fails.
    if ((value as List<*>).isNotEmpty()) {
      downstream.emit(value)
    }
  }
}
