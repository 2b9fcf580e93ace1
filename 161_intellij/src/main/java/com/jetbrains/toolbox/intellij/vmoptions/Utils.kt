package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories

val ideaDirectoryPathProperties = setOf(
    "idea.config.path",
    "idea.system.path",
    "idea.log.path",
    "idea.plugins.path"
)

/**
 * Null when the property is not set.
 */
private fun VmOptionsProvider.extractDirectory(property: String): ExpandablePath? =
    getSystemProperty(property)?.value?.let { ExpandablePath(it) }

fun VmOptionsProvider.getIDEDirectories(): IDEDirectories {
    val configPath = extractDirectory("idea.config.path")
    val systemPath = extractDirectory("idea.system.path")
    val pluginsPath = extractDirectory("idea.plugins.path")
    val logPath = extractDirectory("idea.log.path")
    // The constructor takes system before config and log before plugins, unlike the order of the
    // lookups above.
    return IDEDirectories(systemPath, configPath, logPath, pluginsPath)
}
