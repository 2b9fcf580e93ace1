package com.jetbrains.toolbox.installCommands

/**
 * One tool of a download-tools install command, kept as the entries the command gave for it.
 */
data class ToolInstallDescriptor(val properties: Map<String, Any>) {
  companion object {
    fun fromMap(map: Map<String, Any>): ToolInstallDescriptor = ToolInstallDescriptor(map)
  }
}
