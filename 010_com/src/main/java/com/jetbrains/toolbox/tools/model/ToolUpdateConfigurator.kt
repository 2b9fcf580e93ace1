package com.jetbrains.toolbox.tools.model

interface ToolUpdateConfigurator : ToolConfigurator {
    /**
     * Receives both old and new instances; returns the configured instance.
     */
    suspend fun configureAfterUpdate(oldToolInstance: ToolInstance, newToolInstance: ToolInstance): ToolInstance
}
