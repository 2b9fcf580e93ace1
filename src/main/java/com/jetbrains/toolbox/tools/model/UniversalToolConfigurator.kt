package com.jetbrains.toolbox.tools.model

/**
 * A convenience abstract class that provides the same implementation for all 3 [ToolConfigurator]s methods.
 * When extending it only the [configure] method must be provided.
 */
abstract class UniversalToolConfigurator : ToolInstallConfigurator, ToolReconfigurator,
  ToolUpdateConfigurator {

  /**
   * previousToolInstance is ignored, so an update is configured exactly like a fresh install.
   */
  final override suspend fun configureAfterUpdate(
    toolInstance: ToolInstance,
    previousToolInstance: ToolInstance
  ): ToolInstance? = configure(toolInstance)

  final override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance? =
    configure(toolInstance)

  final override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance? = configure(toolInstance)

  /**
   * All three entry points pass a null return straight through unchanged.
   */
  abstract suspend fun configure(toolInstance: ToolInstance): ToolInstance?
}
