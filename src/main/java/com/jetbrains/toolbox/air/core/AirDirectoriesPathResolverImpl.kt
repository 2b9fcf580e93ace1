/*
 * Resolves a tool instance's logs directory: the air tool id yields airLogDir(), and any other id
 * yields null.
 */
package com.jetbrains.toolbox.air.core

import com.jetbrains.toolbox.air.AirDirectoriesPathResolver
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

object AirDirectoriesPathResolverImpl : AirDirectoriesPathResolver, ToolLogsDirectoryProvider {
    override fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? = when (toolInstance.tool.toolId) {
        WellKnownApplications.air -> airLogDir()
        else -> null
    }

    /**
     * Delegates, so both interfaces give the same answer for any tool instance.
     */
    override fun provideLogsDirectoryFor(tool: ToolInstance) = resolveLogsDirectoryPath(tool)
}
