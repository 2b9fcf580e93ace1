package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.annotations.Rpc
import kotlinx.serialization.json.JsonObject

// The kotlinx.rpc compiler plugin generates the client stub and one serializable request class
// per method for this interface; the request classes carry the channel identifier of each call.
@Rpc
interface ToolManipulationService {
  suspend fun executeTool(channelId: RemoteChannelId, parameters: JsonObject): Result<ToolExecutionResponse, CallableToolError>
  /**
   * A StateFlow always holds a current value, so callers get the list at once and can collect
   * later changes; each entry pairs a channel identifier with its tool's description.
   */
  suspend fun getOrderedInstalledTools(toolId: String? = null): StateFlow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>
  suspend fun update(channelId: RemoteChannelId): Result<Unit, ListTools.ToolError>
  suspend fun updateAll(): Result<Unit, ListTools.ToolError>
  suspend fun updateToSkipped(channelId: RemoteChannelId): Result<Unit, ListTools.ToolError>
}
