package com.jetbrains.toolbox.tools.provider

/**
 * Which snapshot of the available tools a query reads: the current one, one at least as new as a
 * version already seen, or exactly one version.
 */
sealed interface AvailableToolsVersion {
  data object Current : AvailableToolsVersion

  data class Min(val value: Long) : AvailableToolsVersion

  data class Specific(val value: Long) : AvailableToolsVersion
}
