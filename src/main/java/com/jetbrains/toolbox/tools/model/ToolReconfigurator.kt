package com.jetbrains.toolbox.tools.model

/**
 * Interface that allows a [ToolInstance] to be reconfigured after its launch.
 * Can be seen as a [ToolConfigurator], but you can also launch with a different configuration after the start.
 */
interface ToolReconfigurator : ToolConfigurator {

    /**
     * This function will be used to collect new information from the tool.
     * If no new information exists, the [reconfigure] method will return `null`.
     * If it does, it will return a new [ToolInstance] with the updated information.
     */
    suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance?
}
