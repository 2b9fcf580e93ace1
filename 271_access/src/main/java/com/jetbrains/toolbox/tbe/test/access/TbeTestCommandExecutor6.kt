/*
 * Wraps a State flow so each collection passes source values through TbeTestCommandExecutor6_2,
 * forwarding only ChannelState.Idle values downstream.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TbeTestCommandExecutor6(private val flow: Flow<State>) : Flow<State> {
  override suspend fun collect(collector: FlowCollector<State>) {
    flow.collect(TbeTestCommandExecutor6_2(collector))
  }
}
