package com.jetbrains.toolbox.intellij.vmoptions

import okio.Path
import okio.Path.Companion.toPath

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
fun VmOptionsEditor.getDataLocation(): Path? {
    val configPath = getSystemProperty("idea.config.path")?.value?.toPath(normalize = true) ?: return null
    if (!configPath.isAbsolute) return null
    // Example: "/d/config" passes with parent "/d", and the system path must then be exactly
    // "/d/system".
    if (configPath.name != ideaDirectories["idea.config.path"]) return null
    val parent = configPath.parent ?: return null
    val expectedSystemPath = parent.resolve(ideaDirectories.getValue("idea.system.path"))
    // A missing or relative system path becomes null, which never equals expectedSystemPath.
    val systemPath = getSystemProperty("idea.system.path")?.value?.toPath(normalize = true)?.takeIf { it.isAbsolute }
    //we cannot have system path in a different place.
    return if (systemPath == expectedSystemPath) {
        parent
    } else {
        null
    }
}
