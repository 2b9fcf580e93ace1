/*
 * Chooses the disabled-plugins file for a tool instance based on the resolver's concrete type. A
 * backend resolver gives a file inside the configuration directory, and a frontend resolver gives
 * a separate file beside it. Any other resolver logs a warning and falls back to the backend
 * location. A null configuration directory yields null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.intellij.FrontendIntellijDirectoriesPathResolverImpl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolverImpl
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import org.tinylog.kotlin.Logger

suspend fun ToolInstance.getDisabledPluginsPath(intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver): Path? {
    return when (intellijDirectoriesPathResolver) {
        is IntellijDirectoriesPathResolverImpl -> {
            intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)?.resolve("disabled_plugins.txt")
        }
        is FrontendIntellijDirectoriesPathResolverImpl -> {
            // Goes up to the parent directory, so the frontend file sits next to the configuration
            // directory rather than inside it.
            intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)?.parent?.resolve("disabled_plugins_frontend.txt")
        }
        else -> {
            Logger.warn("Unknown IntellijDirectoriesPathResolver subtype. Using default disabled_plugins.txt location")
            intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)?.resolve("disabled_plugins.txt")
        }
    }
}
