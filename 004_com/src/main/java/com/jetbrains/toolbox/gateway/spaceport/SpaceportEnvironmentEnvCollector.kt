/*
 * Passes each DevEnv and its optional list to the environment's createActions and forwards the
 * resulting actions downstream, using an empty list when the list is null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.FlowCollector

internal class SpaceportEnvironmentEnvCollector(val downstream: FlowCollector<Any?>, val environment: SpaceportEnvironment) :
   FlowCollector<Pair<DevEnv, List<String>?>> {
  public override suspend fun emit(value: Pair<DevEnv, List<String>?>) {
    downstream.emit(environment.createActions(value.component1(), value.component2() ?: emptyList<String>()))
  }
}
