package com.jetbrains.toolbox.feature.mcp.host

/**
 * The concrete value of a configured argument, or why there is none.
 */
sealed interface ArgumentValueResult {
  data class Value(val value: String) : ArgumentValueResult

  sealed interface Failure : ArgumentValueResult {
    /** The argument is a path in the project, and the host serves no project. */
    data object MissingProjectPath : Failure
  }
}
