/*
 * On each tool refresh, builds the tool's shortcut file name under a shared subdirectory and
 * deletes the previously recorded shortcut if the name changed or the tool has no launch command.
 * It then records the suffix flag and path in a WindowsShortcutChannelExtension on the channel.
 * When a launch command exists, it creates or updates that shortcut and any Desktop or pinned
 * TaskBar links pointing into the installation directory. The quality-suffix decision is stored in
 * the extension, so later refreshes reuse it instead of recomputing it.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Takes care of managing installed tool shortcuts and averting their collision.
 */
internal class ShortcutsRefresher(
    private val shortcutCommonSubdir: Path,
    private val win32Shortcuts: Win32Shortcuts,
    private val toolManagerProvider: ToolManagerProvider,
    private val fileSystem: FileSystem,
) : ToolRefreshHandler {

    /**
     * The customer might have icons on their desktop
     * pointing to the already installed tools.
     * We need to update them as well.
     */
    private val extraPaths: List<Path> = listOf(
        StandardPaths.getDesktopLocation().toPath(),
        StandardPaths.getRoamingAppData().toPath()
            .resolve("Microsoft")
            .resolve("Internet Explorer")
            .resolve("Quick Launch")
            .resolve("User Pinned")
            .resolve("TaskBar")
    )

    /**
     * Matches each run of < > : " | ? *, control characters 0x00 to 0x1F and either slash, so
     * "a<>b" becomes "a_b" with a single underscore.
     */
    private val restrictedChars = """([<>:"|?*\x00-\x1f/\\]+)""".toRegex()
    private val customNameMaxLength = 90

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val oldShortcutPath = toolInstance.channel.getWindowsShortcutExtension()?.lastShortcutPath
        // A stored flag always wins; it is only computed from other installs when the channel has
        // no extension yet.
        val newNeedToAddQualitySuffix = calculateNeedOfAddingQualitySuffix(
            toolInstance.tool.toolId,
            toolInstance.channel.getWindowsShortcutExtension()?.needToAddQualitySuffix
        )
        // Removes every existing shortcut extension, so the block below appends exactly one fresh
        // extension carrying the current flag and path.
        val newToolInstance = toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.filterNot { it is WindowsShortcutChannelExtension }
            )
        )
        val newShortcutPath = shortcutCommonSubdir.resolve(generateNameFor(newToolInstance, newNeedToAddQualitySuffix))
        val command = newToolInstance.tool.launchCommand

        // An unchanged path is kept so ensureApplicationShortcut below can rewrite it, while a
        // renamed or command-less tool must not leave a stale link behind.
        if (oldShortcutPath != null && (newShortcutPath != oldShortcutPath || command == null)) {
            removeApplicationShortcut(win32Shortcuts, oldShortcutPath)
        }

        // The path is stored as null when there is no command, so the next refresh finds nothing
        // to delete.
        val newToolInstanceWithUpdatedExtension = newToolInstance.copy(
            channel = newToolInstance.channel.copy(
                extensions = if (newToolInstance.channel.extensions.any { it is WindowsShortcutChannelExtension }) {
                    newToolInstance.channel.extensions.map {
                        if (it is WindowsShortcutChannelExtension) WindowsShortcutChannelExtension(
                            newNeedToAddQualitySuffix, if (command != null) newShortcutPath else null
                        ) else it
                    }
                } else {
                    newToolInstance.channel.extensions.plus(
                        WindowsShortcutChannelExtension(
                            newNeedToAddQualitySuffix,
                            if (command != null) newShortcutPath else null
                        )
                    )
                }
            )
        )
        // Without a launch command no shortcut is created and the Desktop and TaskBar links are
        // left untouched.
        if (command == null) {
            return newToolInstanceWithUpdatedExtension
        }

        ensureApplicationShortcut(
            win32Shortcuts,
            newToolInstanceWithUpdatedExtension,
            newShortcutPath,
            command
        )
        updateShortcutsInExtraPaths(newToolInstanceWithUpdatedExtension, command)

        return newToolInstanceWithUpdatedExtension
    }

    // Re-points existing Desktop and TaskBar links that target the tool's installation directory
    internal fun updateShortcutsInExtraPaths(toolInstance: ToolInstance, command: Path) {
        // okio's canonicalize resolves the real path and throws if the directory does not exist,
        // so link targets are compared against a resolved form.
        val installationDirectory = fileSystem.canonicalize(toolInstance.channel.installationDirectory)
        Logger.debug("Updating Desktop and TaskBar shortcuts for '$installationDirectory'")

        for (path in extraPaths) {
            if (!fileSystem.exists(path)) {
                continue
            }

            // listOrNull gives null for a missing or unreadable directory, which is treated as
            // having no files.
            val files = fileSystem.listOrNull(path) ?: emptyList<Path>()

            val links = ArrayList<Path>(files.size)
            for (file in files) {
                // The extension check ignores case, so "Tool.LNK" qualifies; directories named
                // *.lnk are excluded by the metadata check.
                if (file.extensionWithoutDot.equals("lnk", ignoreCase = true) &&
                    fileSystem.metadataOrNull(file)?.isRegularFile == true
                ) {
                    links.add(file)
                }
            }

            val linkIterator = links.iterator()

            while (true) {
                if (!linkIterator.hasNext()) break

                val link = linkIterator.next()
                // Links whose info cannot be read are skipped rather than aborting the scan.
                val linkInfo = win32Shortcuts.readShortcutInfo(link) ?: continue

                // Matching links are rewritten in place, keeping their own file name and location
                // but taking the current command.
                if (installationDirectory.contains(linkInfo.target.toPath())) {
                    Logger.debug("Updating shortcut: $link")
                    ensureApplicationShortcut(win32Shortcuts, toolInstance, link, command)
                }
            }
        }
    }

    /**
     * With no stored flag: no other channels with extensions gives all() true, so false (no
     * suffix). One existing channel with flag false gives true, and all existing flags true give
     * false.
     */
    internal fun calculateNeedOfAddingQualitySuffix(toolId: ApplicationType, storedNeedToAddQualitySuffix: Boolean?): Boolean {
        return storedNeedToAddQualitySuffix ?: run {
            val states = toolManagerProvider.toolManager.model.value

            val toolsWithTheSameId: List<ChannelState> = states.values.filter { item ->
                item.tool.toolId == toolId
            }

            return !toolsWithTheSameId
                .mapNotNull { it.channel.getWindowsShortcutExtension() }
                .all { it.needToAddQualitySuffix }
        }
    }

    /**
     * A custom name is used as is, without the quality suffix; otherwise the tool name is followed
     * by a space and the quality enum name.
     */
    internal fun generateNameFor(toolInstance: ToolInstance, needToAddQualitySuffix: Boolean): String {
        return toolInstance.channel.customName
            ?.let { replaceRestrictedCharsAndTruncate(it) }
            ?: buildString {
                append(toolInstance.tool.toolName)

                if (needToAddQualitySuffix) {
                    append(" ")
                    append(toolInstance.channel.updateFilter.quality.name)
                }
            }.let { replaceRestrictedCharsAndTruncate(it) }
    }

    /**
     * Trimming happens before truncation, so "?Tool?" becomes "_Tool_" and then "Tool", and the
     * result is at most 90 characters.
     */
    private fun replaceRestrictedCharsAndTruncate(value: String) = value
        .replace(restrictedChars, "_")
        .trimStart('_')
        .trimEnd('_')
        .take(customNameMaxLength)
}
