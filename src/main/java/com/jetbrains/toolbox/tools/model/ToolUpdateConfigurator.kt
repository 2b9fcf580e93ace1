package com.jetbrains.toolbox.tools.model

interface ToolUpdateConfigurator : ToolConfigurator {
    /**
     * Receives the new instance and the one it replaced; returns the configured instance, or null
     * when the configurator changed nothing.
     */
    suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance?
}
