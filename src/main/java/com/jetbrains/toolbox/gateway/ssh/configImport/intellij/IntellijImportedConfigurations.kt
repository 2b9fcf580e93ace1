package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * The SSH configurations imported from one installed IDE, [displayName] naming the IDE and its version.
 */
data class IntellijImportedConfigurations(
  val toolId: ToolId,
  val displayName: String,
  val configurations: List<IntellijImportedConfiguration>,
)
