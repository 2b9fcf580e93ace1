/*
 * Converts each channel state into a tool instance and forwards only the conversions that succeed,
 * like a mapNotNull step.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlinx.coroutines.flow.FlowCollector

public class MapNotNullCollector8(
  private val collector: FlowCollector<Any?>) : Object(),
    FlowCollector<ChannelState> {
  public override suspend fun emit(value: ChannelState) {
    val instance: ToolInstance? = value.toToolInstanceOrNull();
    // States that yield no instance are skipped, so downstream never receives null.
    if (instance != null) {
      this.collector.emit(instance);
    }
  }
}
