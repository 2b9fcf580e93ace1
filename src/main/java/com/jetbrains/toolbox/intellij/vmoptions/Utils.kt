/*
 * Reads IDE directory locations out of system properties in a VM options set. getIDEDirectories
 * wraps each of four path properties as an expandable path and leaves absent ones null.
 * getDataLocation checks that the config and system directories sit side by side under one parent,
 * and reports that parent.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import okio.Path
import okio.Path.Companion.toPath

val ideaDirectoryPathProperties = setOf(
    "idea.config.path",
    "idea.system.path",
    "idea.log.path",
    "idea.plugins.path"
)

private fun VmOptionsProvider.extractDirectory(property: String): ExpandablePath? =
    getSystemProperty(property)?.value?.let { ExpandablePath(it) }

fun VmOptionsProvider.getIDEDirectories(): IDEDirectories {
    val configPath = extractDirectory("idea.config.path")
    val systemPath = extractDirectory("idea.system.path")
    val pluginsPath = extractDirectory("idea.plugins.path")
    val logPath = extractDirectory("idea.log.path")
    // The arguments are passed in a different order from the reads above: system, config, log,
    // then plugins.
    return IDEDirectories(systemPath, configPath, logPath, pluginsPath)
}

/**
 * Directory names relative to a shared data root; only the config and system entries are used
 * below.
 */
val ideaDirectories = mapOf(
    "idea.config.path" to "config",
    "idea.system.path" to "system",
    "idea.log.path" to "system/log",
    "idea.plugins.path" to "config/plugins"
)

/**
 * Returns the common parent directory when both config and system paths are absolute
 * and follow the standard layout below it, otherwise null.
 */
fun VmOptionsProvider.getDataLocation(): Path? {
    // Normalizing resolves ".." before the name and parent are checked, so /a/b/../config becomes
    // /a/config.
    val configPath = getSystemProperty("idea.config.path")?.value?.toPath(normalize = true) ?: return null
    if (!configPath.isAbsolute) return null
    // /data/ide/config passes with parent /data/ide, while /data/ide/cfg returns null.
    if (configPath.name != ideaDirectories["idea.config.path"]) return null
    val parent = configPath.parent ?: return null
    val expectedSystemPath = parent.resolve(ideaDirectories.getValue("idea.system.path"))
    // A missing or relative system path becomes null and never equals the expected path, so the
    // result is null.
    val systemPath = getSystemProperty("idea.system.path")?.value?.toPath(normalize = true)?.takeIf { it.isAbsolute }
    //we cannot have system path in a different place.
    return if (systemPath == expectedSystemPath) {
        parent
    } else {
        null
    }
}
