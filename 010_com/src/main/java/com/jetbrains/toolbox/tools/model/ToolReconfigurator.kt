/*
 * Suspending step turning one tool instance into its reconfigured replacement.
 */
package com.jetbrains.toolbox.tools.model

interface ToolReconfigurator : ToolConfigurator {
    suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance
}
