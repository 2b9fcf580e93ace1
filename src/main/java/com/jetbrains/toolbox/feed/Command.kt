package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes a command that will be dispatched to the IDE.
 */
@Serializable
data class Command(

  /**
   * Full path to the IDE executable.
   */
  val executable: String = "",

  /**
   * Command-line arguments that will be passed to the IDE executable.
   */
  val arguments: List<String> = emptyList(),

  /**
   * Options relevant to this command dispatched to an IDE.
   */
  @SerialName("intellij")
  val intellijOptions: IntelliJOptions? = null,

  /**
   * Environment variables that need to be set.
   */
  val additionalEnvironmentVariables: Map<String, String> = emptyMap()
)
