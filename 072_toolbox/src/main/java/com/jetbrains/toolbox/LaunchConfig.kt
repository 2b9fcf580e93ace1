/*
 * Immutable directory and VM-options launch settings, compared by value.
 */
package com.jetbrains.toolbox

data class LaunchConfig(
  val directoriesToCopy: List<String>,
  val directoriesToCreate: List<String>,
  val additionalVmoptionsContent: String,
  val vmoptionsEnvironmentVariable: String
)
