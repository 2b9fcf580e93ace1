/*
 * Passes only UIEvent.Notification values to the downstream collector; nulls and all other values
 * are dropped silently.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.UIEvent
import kotlinx.coroutines.flow.FlowCollector

class NotificationFlowCollector(private val downstream: FlowCollector<Any>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    when (value) {
      is UIEvent.Notification -> downstream.emit(value)
    }
  }

}
