/*
 * Wraps an upstream flow so collectors receive only its UIEvent.Notification values.
 */
package com.jetbrains.toolbox.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotificationFlow(private val upstream: Flow<Any>) : Flow<Any> {
  override suspend fun collect(collector: FlowCollector<Any>) {
    upstream.collect(NotificationFlowCollector(collector))
  }

}
