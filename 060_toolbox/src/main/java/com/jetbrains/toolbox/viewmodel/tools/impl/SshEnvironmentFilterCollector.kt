/*
 * Forwards to the downstream collector only those environments whose plugin id is "ssh".
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.FlowCollector

class SshEnvironmentFilterCollector<T>(private val downstream: FlowCollector<List<DevEnvironment>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast, so each value must be a list of DevEnvironment or a ClassCastException
        // is thrown.
        val environments = value as List<DevEnvironment>
        downstream.emit(environments.filter { it.pluginId.id == "ssh" })
    }
}
