package com.jetbrains.toolbox.platform.llm.endpoints.functions

/**
 * A part of a function's response.
 */
sealed interface FunctionResultContent {
  data class Text(val text: String) : FunctionResultContent
}
