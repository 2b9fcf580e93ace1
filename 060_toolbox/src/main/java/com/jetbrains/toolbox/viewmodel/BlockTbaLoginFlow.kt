package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps each value of [flow] against [tbeMachineConfig] before passing it downstream.
 */
public class BlockTbaLoginFlow(
  private val flow: Flow<Boolean>,
  private val tbeMachineConfig: TbeMachineConfig,
  ) : Flow<Boolean> {

  /**
   * Each collect call wraps a new collector and collects the upstream flow again, so every
   * downstream collector gets its own mapping.
   */
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // The wrapping collector does the mapping and forwards the result to the downstream collector.
    flow.collect(BlockTbaLoginCollector(collector, tbeMachineConfig))
  }
}
