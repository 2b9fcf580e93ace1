/*
 * Forwards an optional dev environment's raw interfaces flow into a collector.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RawInterfaces
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * With a null environment, the collector gets exactly one null; otherwise emitAll suspends and
 * passes on every value the environment's flow emits.
 */
internal suspend fun FlowCollector<RawInterfaces?>.flatMapLatestRawInterfaces(devEnvironment: DevEnvironment?): Unit =
  emitAll(devEnvironment?.rawInterfaces ?: flowOf(null))
