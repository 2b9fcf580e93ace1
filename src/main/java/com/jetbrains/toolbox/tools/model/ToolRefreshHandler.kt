package com.jetbrains.toolbox.tools.model

/**
 * Interface that allows a [ToolInstance] to be refreshed.
 */
interface ToolRefreshHandler : WithSideEffects {

    /**
     * This function will be used to collect new information from the tool.
     * If no new information exists, the [onRefresh] method will return `null`.
     * If it does, it will return a new [ToolInstance] with the updated information.
     */
    suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance?

    /**
     * This function will be used during restore to check if anything changed
     * since the extension started ([initial] parameter)
     * If no new information exists, the [onRefresh] method will return `null`.
     * If it does, it will return a new [ToolInstance] with the updated information.
     */
    suspend fun onRefresh(toolInstance: ToolInstance, initial: ToolInstance): ToolInstance? = onRefresh(toolInstance)
}
