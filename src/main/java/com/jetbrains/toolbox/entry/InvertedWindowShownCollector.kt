/*
 * Wraps a downstream collector so every Boolean it receives arrives negated.
 */
package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.FlowCollector

class InvertedWindowShownCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    downstream.emit(!value)
  }
}
