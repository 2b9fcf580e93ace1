package com.jetbrains.toolbox.installCommands

/**
 * Reads one kind of install command from its map form; [commandId] is the value of the command's
 * "c" key.
 */
internal interface InstallCommandCoder<T : InstallCommand> {
  val commandId: String

  fun decode(command: Map<String, Any?>): T
}
