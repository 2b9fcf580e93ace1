/*
 * Passes only true values on to the wrapped collector; every false emission is discarded.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

public class FilterCollector5(
  private val collector: FlowCollector<Any?>) : Object(),
    FlowCollector<Boolean> {
  public override suspend fun emit(value: Boolean) {
    if (value) {
      this.collector.emit(value);
    }
  }
}
