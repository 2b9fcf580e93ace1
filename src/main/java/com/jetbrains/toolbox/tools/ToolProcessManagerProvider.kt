package com.jetbrains.toolbox.tools

/**
 * Provides access to the tool process manager.
 * This interface is used to access the [ToolProcessManager] instance that manages the tools.
 */
interface ToolProcessManagerProvider {
    /**
     * The manager used to launch, find and stop tool processes.
     */
    val toolProcessManager: ToolProcessManager
}
