/*
 * Unwraps loading states for downstream collectors: a Loaded state forwards its result map, and
 * every other state forwards an empty map, so downstream sees no values until loading completes.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState

import kotlinx.coroutines.flow.FlowCollector

internal class EnvParametersVmLoadingCollector(val downstream: FlowCollector<Any?>) : FlowCollector<LoadingState<Map<String, Any?>>> {
  public override suspend fun emit(value: LoadingState<Map<String, Any?>>) {
    downstream.emit(when (value) {
      is LoadingState.Loaded -> value.result
      else -> emptyMap<Any?, Any?>()
    })
  }
}
