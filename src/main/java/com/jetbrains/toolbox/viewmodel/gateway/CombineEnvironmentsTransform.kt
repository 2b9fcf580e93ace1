/*
 * Flattens the latest lists from every combined source into one list, keeping the sources' array
 * order, and emits it.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<DevEnvironment>>.combineEnvironmentsTransform(envs: Array<List<DevEnvironment>>) {
    emit(envs.toList().flatten())
}
