/*
 * Keeps a Windows Start Menu shortcut in step with each tool instance on refresh. It records the
 * result in a WindowsShortcutChannelExtension on the instance's channel. onRefresh reads the
 * stored shortcut path and suffix choice, strips the old extension, and derives a name from the
 * custom name or from the tool name plus an optional quality. It then removes an outdated shortcut
 * and attaches a fresh extension. When a launch command exists and createStartMenuShortcuts is
 * true, it writes the shortcut and rewrites Desktop or pinned-TaskBar .lnk files whose target lies
 * inside the canonical install directory.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShortcutsRefresher(
    private val shortcutCommonSubdir: Path,
    private val win32Shortcuts: Win32Shortcuts,
    private val toolManagerProvider: ToolManagerProvider,
    private val createStartMenuShortcuts: StateFlow<Boolean>,
    private val fileSystem: FileSystem
) : OsIntegration, ToolRefreshHandler {
    /**
     * Folders scanned after each Start Menu write. Only existing .lnk files here are rewritten;
     * none are created in them.
     */
    private val extraPaths = listOf(
        StandardPaths.desktopLocation, 
        StandardPaths.roamingAppData.resolve("Microsoft").resolve("Internet Explorer").resolve("Quick Launch").resolve("User Pinned").resolve("TaskBar")
    )

    /**
     * Matches runs of characters Windows forbids in file names, including control characters and
     * both slash kinds. Each run becomes a single underscore.
     */
    private val restrictedChars = "([<>:\"|?*\\x00-\\x1f/\\\\]+)".toRegex()

    private val customNameMaxLength = 90

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val oldShortcutPath = toolInstance.channel.windowsShortcutExtension?.lastShortcutPath
        val toolId = toolInstance.tool.toolId
        // Resolved from the original instance, before its extension is stripped, so a stored
        // choice stays fixed across refreshes.
        val needToAddQualitySuffix =
            calculateNeedOfAddingQualitySuffix(toolId, toolInstance.channel.windowsShortcutExtension?.needToAddQualitySuffix)
        val instance = toolInstance.copy(
            channel = toolInstance.channel.copy(extensions =
            toolInstance.channel.extensions.filterNot {
                it is WindowsShortcutChannelExtension
            }
            )
        )
        val shortcutName = generateNameFor(
            instance,
            needToAddQualitySuffix
        )
        val newShortcutPath = shortcutCommonSubdir.resolve(shortcutName)
        val command = instance.launchCommand
        val shortcutNeeded = command != null
                             && createStartMenuShortcuts.value
        // A renamed shortcut always drops the old file. An unchanged name drops it only when no
        // shortcut is wanted. For example, an old "IDE" with a new "IDE EAP" removes "IDE".
        val oldShortcutPathToRemove: Path? = when {
            oldShortcutPath == null -> null
            newShortcutPath != oldShortcutPath -> oldShortcutPath
            !shortcutNeeded -> oldShortcutPath
            else -> null
        }
        if (oldShortcutPathToRemove != null) {
            removeApplicationShortcut(win32Shortcuts, oldShortcutPathToRemove)
        }
        val newInstance = instance.copy(
            channel = instance.channel.copy(
                extensions = if (instance.channel.extensions.any { it is WindowsShortcutChannelExtension }) {
                    instance.channel.extensions.map {
                        if (it is WindowsShortcutChannelExtension)
                            // Stores null when no shortcut is wanted, so the next refresh has
                            // nothing to remove.
                            WindowsShortcutChannelExtension(needToAddQualitySuffix, if (shortcutNeeded) newShortcutPath else null)
                        else
                            it
                    }
                } else instance.channel.extensions + WindowsShortcutChannelExtension(needToAddQualitySuffix, if (shortcutNeeded) newShortcutPath else null)
            )
        )
        // command is rechecked so the compiler treats it as non-null.
        if (shortcutNeeded && command != null) {
            ensureApplicationShortcut(
                win32Shortcuts,
                newInstance,
                newShortcutPath,
                command
            )
            updateShortcutsInExtraPaths(newInstance, command)
        }
        return newInstance
    }

    internal fun updateShortcutsInExtraPaths(toolInstance: ToolInstance, command: Path) {
        // Canonicalized so the containment test below compares resolved paths with the shortcut
        // targets.
        val installDir = fileSystem.canonicalize(toolInstance.channel.installationDirectory)
        Logger.debug("Updating Desktop and TaskBar shortcuts for '${installDir}'")
        extraPaths.forEach { extraPath ->
            if (fileSystem.exists(extraPath)) {
                (fileSystem.listOrNull(extraPath) ?: emptyList())
                    .filter { it.extensionWithoutDot.equals("lnk", ignoreCase = true) && fileSystem.metadataOrNull(it)?.isRegularFile == true }
                    .forEach { shortcutPath ->
                        val info: Win32Integration.LnkInfo = win32Shortcuts.readShortcutInfo(shortcutPath) ?: return@forEach
                        if (installDir.contains(info.target.toPath())) {
                            Logger.debug("Updating shortcut: $shortcutPath")
                            ensureApplicationShortcut(win32Shortcuts, toolInstance, shortcutPath, command)
                        }
                    }
            }
        }
    }

    // A suffix is needed only when another channel of the same tool already has a shortcut without one
    internal fun calculateNeedOfAddingQualitySuffix(toolId: ApplicationType, storedNeedToAddQualitySuffix: Boolean?): Boolean {
        if (storedNeedToAddQualitySuffix != null) {
            return storedNeedToAddQualitySuffix
        }

        // Instances without a stored extension, such as one never refreshed, are dropped by the
        // mapNotNull below.
        val toolInstances = toolManagerProvider.toolManager.model.value.values.filter { it.tool.toolId == toolId }
        val hasOtherChannelsWithShortcuts = toolInstances.mapNotNull {
            it.channel.windowsShortcutExtension
        }

        // all is true on an empty list, so when no extension is stored the result is false and the
        // tool gets its bare name. If any stored extension holds false, meaning it already took
        // the bare name, the result is true and a quality suffix is added.
        val needToAddQualitySuffix = hasOtherChannelsWithShortcuts.all {
            it.needToAddQualitySuffix
        }

        return !needToAddQualitySuffix
    }

    /**
     * A custom name takes priority and never receives the quality suffix.
     */
    internal fun generateNameFor(toolInstance: ToolInstance, needToAddQualitySuffix: Boolean): String {
        val customName = toolInstance.channel.customName
        if (customName != null) {
            return replaceRestrictedCharsAndTruncate(customName)
        }
        return replaceRestrictedCharsAndTruncate(buildString {
            append(toolInstance.tool.toolName)
            if (needToAddQualitySuffix) {
                append(" ")
                append(toolInstance.channel.updateFilter.quality.name)
            }
        })
    }

    /**
     * Example: "a/b:" becomes "a_b_", is trimmed to "a_b", and is then cut to 90 characters.
     * Truncation happens after trimming, so a cut name can still end in an underscore.
     */
    private fun replaceRestrictedCharsAndTruncate(value: String): String {
        return value
            .replace(restrictedChars, "_")
            .trimStart('_')
            .trimEnd('_')
            .take(customNameMaxLength)
    }
}
