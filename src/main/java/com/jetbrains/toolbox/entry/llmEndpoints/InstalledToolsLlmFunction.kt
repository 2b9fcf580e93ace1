/*
 * Returns, as a parameterless LLM function, the names of installed tools, read from the current
 * value of the tool manager's model.
 */
package com.jetbrains.toolbox.entry.llmEndpoints

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.serialization.json.JsonObject

class InstalledToolsLlmFunction(
  val toolManager: ToolManager,
) : LlmFunction {

  override val name: String = "installed_tools"
  override val description: String = "Returns list of tools (IDEs) installed on the machine"
  override val params: FunctionInputParams = FunctionInputParams.NO_PARAMS

  override suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
    // Only model entries in the Idle channel state are listed, and all other states are dropped;
    // if none are Idle, the reply is an empty string, and names are joined with ", ".
    return LlmFunctionCallProcess.textResponse(toolManager.model.value.values.filterIsInstance<ChannelState.Idle>().joinToString { it.tool.toolName })
  }
}
