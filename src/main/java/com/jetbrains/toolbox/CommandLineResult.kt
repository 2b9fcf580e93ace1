package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the main instance answers a second instance's command line with: the exit code and the text
 * to print on standard output and standard error.
 */
@Serializable
data class CommandLineResult(val result: Int, val output: String, val error: String) {
  /** The answer as sent back to the second instance. */
  val message: String
    get() = Json.encodeToString(serializer(), this)

  companion object {
    /** Reads an answer; null when [text] is not one. */
    fun parse(text: String): CommandLineResult? =
      runCatching { Json.decodeFromString(serializer(), text) }.getOrNull()
  }
}
