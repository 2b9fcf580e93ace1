/*
 * Sits between an upstream flow and a downstream collector, dropping values by type before they
 * reach it.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.FlowCollector

// Passes on only idle channel states.
class TbeTestCommandExecutor5_2<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // The generic T is unchecked, so any value that is not a State throws ClassCastException here.
    val s = value as State
    if(s is ChannelState.Idle) {
      // The original value is forwarded unchanged, and all other states are dropped without
      // signal.
      collector.emit(value)
    }
  }
}
