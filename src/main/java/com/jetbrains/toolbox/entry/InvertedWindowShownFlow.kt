package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the negation of every value of the upstream flow.
class InvertedWindowShownFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    val inverted = InvertedWindowShownCollector(collector)
    // Suspends until upstream completes, and each value reaches the collector already negated.
    upstream.collect(inverted)
  }
}
