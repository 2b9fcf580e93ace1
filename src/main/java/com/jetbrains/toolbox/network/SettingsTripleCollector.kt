/*
 * Casts each value to SelfSettings and forwards a triple of proxy, network and logging verbosity;
 * any other value type throws ClassCastException.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

class SettingsTripleCollector<T>(
  private val downstream: FlowCollector<Triple<*, *, *>>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val settings = value as SelfSettings
    downstream.emit(Triple(settings.proxy, settings.network, settings.advanced.httpLoggingVerbosity))
  }
}
