/*
 * Loads the settings of one remote backend: it gets a settings manager bound to the constructor's
 * scope, maps the backend's channel id to a local tool id, and suspends until the settings flow
 * yields a non-null value.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.tools.ToolSettings
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

class BackendSettingsLoader(
  private val rawInterfaces: RawInterfaces,
  private val scope: CoroutineScope,
  private val backend: Pair<RemoteChannelId, ToolDescriptionDto>
) {
  // The receiving scope is not used; the settings manager is bound to the captured scope.
  suspend operator fun invoke(coroutineScope: CoroutineScope): ToolSettings {
    // A new manager is requested on every invocation.
    val toolSettingsManager = rawInterfaces.getToolSettingsManager(scope)
    val toolId = backend.first.toLocal()
    return toolSettingsManager.getSettings(toolId).firstNotNull()
  }
}
