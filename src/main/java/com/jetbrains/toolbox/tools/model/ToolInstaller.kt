package com.jetbrains.toolbox.tools.model

/**
 * An entity which is responsible for the installation process for a particular [Tool].
 */
interface ToolInstaller {
  /**
   * Installs a tool
   *
   * @param tool - initial tool before the installation started
   * @return tool once the installation is successful
   */
  public suspend fun install(tool: InstalledTool, state: ChannelState.Installing): InstalledTool

  val priority: Priority get() = Priority.DEFAULT

  /**
   * Installers that don't override priority report DEFAULT; the installing worker runs them from HIGH to LOW.
   */
  enum class Priority {
    HIGH, DEFAULT, LOW
  }
}
