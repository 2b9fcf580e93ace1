/*
 * Wraps a Boolean flow so that each collection feeds the source's values through a
 * TbeTestCommandExecutor4_2 built around the caller's collector.
 */
package com.jetbrains.toolbox.tbe.test.access

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TbeTestCommandExecutor4(private val flow: Flow<Boolean>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(TbeTestCommandExecutor4_2(collector))
  }
}
