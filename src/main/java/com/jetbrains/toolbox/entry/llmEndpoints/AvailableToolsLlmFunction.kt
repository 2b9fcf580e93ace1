/*
 * Returns, as a parameterless LLM function, the names of tools available for installation, joined
 * into one text reply. The call queries the facade's tools with a match-all predicate, takes the
 * first part of the result, and falls back to a fixed message when the query gives null.
 */
package com.jetbrains.toolbox.entry.llmEndpoints

import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import kotlinx.serialization.json.JsonObject

class AvailableToolsLlmFunction(
  val availableToolsFacade: AvailableToolsFacade,
) : LlmFunction {

  override val name: String = "available_tools"
  override val description: String = "Returns list of tools (IDEs) available for installation"
  override val params: FunctionInputParams = FunctionInputParams.NO_PARAMS

  override suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
    // The safe-call chain only yields null when the query result is null, so an empty tool list
    // becomes an empty string, not the fallback message; names are joined with the default ", "
    // separator.
    val availableTools = availableToolsFacade.tools.queryToolsInfoOrNull(ToolPredicate.All)?.first?.joinToString { it.name }
    return LlmFunctionCallProcess.textResponse(availableTools ?: "No tools found")
  }
}
