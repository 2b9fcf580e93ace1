/*
 * Forwards each Boolean downstream only when it is true, so false values are silently dropped.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

public class FilterCollector3(
  private val collector: FlowCollector<Any?>) : Object(),
    FlowCollector<Boolean> {
  public override suspend fun emit(value: Boolean) {
    if (value) {
      this.collector.emit(value);
    }
  }
}
