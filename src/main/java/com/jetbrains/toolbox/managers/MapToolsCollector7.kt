/*
 * Extracts the tools part of each environment descriptor and passes it unchanged to the wrapped
 * collector, one emission per descriptor.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.FlowCollector

public class MapToolsCollector7(
  private val collector: FlowCollector<Any?>) : Object(),
    FlowCollector<EnvironmentDescriptor> {
  public override suspend fun emit(value: EnvironmentDescriptor) {
    val tools: EnvironmentDescriptor.Tools = value.tools;
    this.collector.emit(tools);
  }
}
