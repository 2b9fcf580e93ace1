package com.jetbrains.toolbox.tools.model

/**
 * Extending the sealed ToolConfigurator keeps this interface open, so it can be implemented
 * outside this package and module.
 */
interface ToolInstallConfigurator : ToolConfigurator {

    /**
     * Configures a tool instance after it has been installed.
     *
     * @param toolInstance The tool instance that has been installed.
     * @return The resulting [ToolInstance], or null when the configurator changed nothing.
     * @see ToolInstance
     */
    suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance?
}
