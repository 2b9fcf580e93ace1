/*
 * Turns each environment descriptor into the location of its tools and emits that location to the
 * wrapped collector.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.FlowCollector

public class MapLocationCollector6(
  private val collector: FlowCollector<Any?>) : Object(),
    FlowCollector<EnvironmentDescriptor> {
  public override suspend fun emit(value: EnvironmentDescriptor) {
    val tools: EnvironmentDescriptor.Tools = value.tools;
    // Each descriptor yields exactly one emission; nothing is filtered here.
    this.collector.emit(tools.location);
  }
}
