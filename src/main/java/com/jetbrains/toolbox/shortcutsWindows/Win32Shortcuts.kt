package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import okio.Path.Companion.toPath

/**
 * The Windows shell links (.lnk files) of the installed tools. A relative shortcut path is taken
 * under the user's Start Menu Programs folder; an absolute one (a Desktop or TaskBar link) as it is.
 */
interface Win32Shortcuts {
    /** Writes the link unless it already points at [target] with [description]. */
    fun ensureShortcut(shortcutPath: Path, description: String, target: Path)

    fun removeShortcut(shortcutPath: Path)

    /** The link's target and description, or null when the file is missing or unreadable. */
    fun readShortcutInfo(shortcutPath: Path): Win32Integration.LnkInfo?
}

/** The shortcuts through the program's native Windows interop. */
object Win32ShortcutsImpl : Win32Shortcuts {
    override fun ensureShortcut(shortcutPath: Path, description: String, target: Path) =
        Win32Integration.ensureShortcut(shortcutPath.toString(), description, target.toString())

    override fun removeShortcut(shortcutPath: Path) = Win32Integration.removeShortcut(shortcutPath.toString())

    override fun readShortcutInfo(shortcutPath: Path): Win32Integration.LnkInfo? =
        Win32Integration.readShortcutTarget(shortcutPath.toFile())
}

/**
 * Points the tool's link at [command]; ".lnk" is added when missing. The description is the
 * channel's custom name, else the tool's name and version.
 */
internal fun ensureApplicationShortcut(shortcuts: Win32Shortcuts, toolInstance: ToolInstance, shortcutPath: Path, command: Path) {
    val description = toolInstance.channel.customName?.takeIf { it.isNotBlank() }
        ?: (toolInstance.channel displayNameWithVersion toolInstance.tool)
    shortcuts.ensureShortcut(shortcutPath.withLnkExtension(), description, command)
}

internal fun removeApplicationShortcut(shortcuts: Win32Shortcuts, shortcutPath: Path) {
    shortcuts.removeShortcut(shortcutPath.withLnkExtension())
}

private fun Path.withLnkExtension(): Path =
    if (name.endsWith(".lnk", ignoreCase = true)) this else "$this.lnk".toPath()
