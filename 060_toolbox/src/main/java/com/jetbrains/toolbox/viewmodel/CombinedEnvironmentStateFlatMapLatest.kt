/*
 * Emits environment states for one snapshot and its optional raw interfaces: environment info is
 * read once, then remote system requirements are rechecked each time the installed-tool count
 * emits, and every result is mapped into a state and forwarded.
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

internal suspend fun FlowCollector<DevEnvironmentProviderViewModelImpl.EnvironmentState>.combinedEnvironmentStateFlatMapLatest(
  pair: Pair<DevEnvironmentSnapshot, RawInterfaces?>,
  env: DevEnvironment,
) {
  val (snapshot, iface) = pair
  val environmentsInfo = iface?.settingsService?.getEnvironmentInfo()
  // onStart emits null first, so a state is produced before any count arrives; with no interfaces
  // or no tool service the flow is a single null.
  val toolNumber = iface?.let { service ->
    service.remoteToolService?.getInstalledToolsNumber()?.onStart { emit(null) }
  } ?: flowOf(null)

  val checkedSystemRequirementsFlow = toolNumber.map { envToolNumber ->
    environmentsInfo?.systemInfoDto?.let {
      it.checkAgainst(
        envToolNumber?.let { it > 0 } ?: false,
        SystemRequirements.Remote
      )
    }
  }

  emitAll(checkedSystemRequirementsFlow.mapEnvironmentState(env, snapshot))
}
