package com.jetbrains.toolbox.api.remoteDev.tools

/**
 * Every callback defaults to doing nothing, so implementers override only the events they need.
 */
interface ToolLifetimeListener {
    /**
     * Called when Toolbox is about to launch the tool on this environment.
     */
    suspend fun onToolLaunchAttempt(toolDetails: ToolDetails) {}

    /**
     * Called when a tool launch on this environment failed or succeeded.
     */
    suspend fun onToolLaunchResult(toolDetails: ToolDetails, result: ToolLaunchResult) {}

    /**
     * Called when a successfully launched tool is shut down.
     */
    suspend fun onToolShutdown(toolDetails: ToolDetails) {}
}
