/*
 * Decorates an IntellijDirectoriesPathResolver so every IDE directory it reports sits one level
 * deeper, under "frontend". Each single-directory method delegates to the wrapped resolver and
 * extends the okio Path it returns, while resolveDirectoryPaths rebuilds the whole IDEDirectories
 * bundle field by field.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import okio.Path.Companion.toPath

/**
 * Wraps another resolver and appends a "frontend" segment to each directory it resolves; a null
 * from the wrapped resolver stays null rather than becoming a bare "frontend" path.
 */
class FrontendIntellijDirectoriesPathResolverImpl(
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : IntellijDirectoriesPathResolver {

    /**
     * Suspends only as long as the wrapped resolver does and adds no checks of its own.
     */
    override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
        return intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)?.resolve("frontend")
    }

    override suspend fun resolveSystemDirectoryPath(toolInstance: ToolInstance): Path? {
        return intellijDirectoriesPathResolver.resolveSystemDirectoryPath(toolInstance)?.resolve("frontend")
    }

    override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path? {
        return intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)?.resolve("frontend")
    }

    override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? {
        return intellijDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)?.resolve("frontend")
    }

    /**
     * A null bundle stays null; within a bundle each null field stays null while the others are
     * extended independently.
     */
    override suspend fun resolveDirectoryPaths(toolInstance: ToolInstance): IDEDirectories? {
        return intellijDirectoriesPathResolver.resolveDirectoryPaths(toolInstance)?.let {
            IDEDirectories(
                system = it.system?.frontend(),
                config = it.config?.frontend(),
                logs = it.logs?.frontend(),
                plugins = it.plugins?.frontend(),
            )
        }
    }

    /**
     * The path is rebuilt from its value string through okio, so a value "a/b" becomes
     * "a/b/frontend".
     */
    private fun ExpandablePath.frontend() = ExpandablePath(value.toPath().resolve("frontend").toString())
}
