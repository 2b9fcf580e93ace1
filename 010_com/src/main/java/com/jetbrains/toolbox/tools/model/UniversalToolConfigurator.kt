package com.jetbrains.toolbox.tools.model

/**
 * A tool configurator which can be used both for configuring after installation and for performing manual
 * reconfiguration by users.
 *
 * The implementation of [configure] should be prepared to also transform an empty set of parameters into an
 * initial set of parameters in case an initial tool configuration was not performed yet. In case there is no
 * initial configuration and no manual reconfiguration performed, the [configure] method should just return
 * unchanged [toolInstance].
 */
interface UniversalToolConfigurator : ToolInstallConfigurator, ToolReconfigurator, ToolUpdateConfigurator {
    /**
     * Main action of [UniversalToolConfigurator]. See class documentation for general principles.
     */
    suspend fun configure(toolInstance: ToolInstance): ToolInstance?

    override suspend fun configureAfterUpdate(
        toolInstance: ToolInstance,
        previousToolInstance: ToolInstance
    ): ToolInstance? = configure(toolInstance)

    /**
     * Install, update and reconfiguration all delegate to configure, so the previous instance
     * passed on update is ignored. A null result from configure is returned unchanged to every
     * caller.
     */
    override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance? = configure(toolInstance)

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance? = configure(toolInstance)
}
