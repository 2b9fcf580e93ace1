/*
 * Wraps another IntellijDirectoriesPathResolver and appends a "frontend" child to each
 * configuration, plugins and logs directory it resolves. A null from the wrapped resolver stays
 * null, so no frontend path is made up when the base directory is unknown.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class FrontendIntellijDirectoriesPathResolverImpl(
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : IntellijDirectoriesPathResolver {
    override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
        // For example, a configuration directory of base/IDE becomes base/IDE/frontend.
        return intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)?.resolve("frontend")
    }

    override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path? {
        return intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)?.resolve("frontend")
    }

    override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? {
        return intellijDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)?.resolve("frontend")
    }
}
