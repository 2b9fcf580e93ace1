/*
 * Turns an environment snapshot and its optional raw interfaces into a stream of environment
 * states. Environment info is read once, and each value from the installed-tools count flow
 * re-runs the remote requirements check against that info.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.RawInterfaces
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

// Maps a snapshot and its interfaces to environment states, re-evaluating the
// low resource warning whenever the installed tools count changes.
private suspend fun FlowCollector<DevEnvironmentProviderViewModelImpl.EnvironmentState>.combinedEnvironmentFlatMapLatest(
	pair: Pair<DevEnvironmentSnapshot, RawInterfaces?>,
	env: DevEnvironment,
) {
	val snapshot = pair.first
	val rawInterfaces = pair.second
	val settings = rawInterfaces?.settingsService?.getEnvironmentInfo()
	// Starting with null yields a first state before any count arrives; without interfaces or a
	// tool service, the flow is a single null.
	val toolsFlow = rawInterfaces?.remoteToolService
		?.getInstalledToolsNumber()
		?.onStart { emit(null) }
		?: flowOf(null)

	emitAll(
		toolsFlow.map { envToolNumber ->
			val warning = settings?.systemInfoDto?.checkAgainst(
				envToolNumber != null && envToolNumber > 0,
				SystemRequirements.Remote
			)
			DevEnvironmentProviderViewModelImpl.EnvironmentState(
				env,
				snapshot,
				env.transportStats,
				warning
			)
		}
	)
}
