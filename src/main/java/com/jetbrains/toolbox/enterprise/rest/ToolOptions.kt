package com.jetbrains.toolbox.enterprise.rest

/**
 * The server's answer to a settings request: the options of each tool asked for, the tools it
 * installs by itself, and the services it offers.
 */
data class ToolOptions(
  val toolOptions: Map<AppTypeAndBuild, ToolV2>,
  val autoInstalledTools: List<AutoInstalledToolV2> = emptyList(),
  val services: List<ServiceV2> = emptyList(),
)
