/*
 * Maps each upstream value, cast to a nullable DevEnvironmentProvider, to that provider's name and
 * emits it downstream, falling back to the given id when the value is null.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.FlowCollector

internal class PluginServiceLocatorNameCollector<T>(private val downstream: FlowCollector<String>,
                                                   private val id: String) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val service = value as DevEnvironmentProvider?
    downstream.emit(service?.name ?: id)
  }
}
