/*
 * Keeps Windows shortcut files in step with toolbox items; off Windows, createLink returns before
 * creating anything. On add or change, cleanLinks creates the item's shortcut at the path from
 * writeDesktopEntry. It also recreates shortcuts in the settings directory and a cache
 * subdirectory whose target lies under the item's installation. On finish, the shortcut at the
 * stored entry path is deleted, and on retry the old one is deleted only when the computed name
 * has changed. onCleared removes shortcuts in the bin directory, or in its named subdirectory,
 * whose target file is gone.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class SymlinkCleaner(private val directory: String, channelSettings: SettingsRepository) : CachingChannel(channelSettings) {

    override val name: String
        get() = strings32[14]

    override suspend fun onItemAdded(item: ToolboxItem) = cleanLinks(item)

    override suspend fun onItemChanged(
        item: ToolboxItem,
        previous: ToolboxItem
    ) = cleanLinks(item)

    override suspend fun onItemRemoved(item: ToolboxItem) = Unit

    /**
     * Items without an executable path are skipped, as in cleanLinks.
     */
    override suspend fun onItemFinished(item: ToolboxItem) {
        if (item.product().launchSettings().executablePath().isEmpty())
            return
        registerLink(item, readDesktopEntry(item))
    }

    /**
     * Compares the name the current item would get with the stored one, so a changed version label
     * in the fallback name removes the outdated shortcut before cleanLinks creates the new one.
     */
    override suspend fun onItemRetried(item: ToolboxItem) {
        val oldName = readDesktopEntry(item)
        if (buildFileName(item, getAppName(item)) != oldName)
            registerLink(item, oldName)
        cleanLinks(item)
    }

    /**
     * The sanitized display name wins. Only when it sanitizes to empty is baseName used, with the
     * version label appended except on the channel matching strings32[2]. With directory "Apps"
     * and name "Foo", the result is "Apps\Foo".
     */
    override fun buildFileName(item: ToolboxItem, baseName: String): String {
        var nameWithoutExtension = FileCopier.sanitizeIdentifier(getDisplayName(item))
        if (nameWithoutExtension.isEmpty()) {
            nameWithoutExtension = baseName
            val appInfo = item.product()
            if (item.channelId() != strings32[2])
                nameWithoutExtension += " ${appInfo.version().label()}"
        }
        if (directory.isEmpty())
            return nameWithoutExtension
        return "$directory\\$nameWithoutExtension"
    }

    /**
     * Does nothing off Windows or when no icon path resolves. The suffix is appended only if it is
     * missing, and the product name stands in for an empty display name.
     */
    private fun createLink(item: ToolboxItem, link: String) {
        if (!AppEnvironment.instance.isWindows())
            return
        val iconPath = pathResolver.resolveIconPath(item)
        val displayName = getDisplayName(item)
        if (null != iconPath)
            Encoder.instance.createShortcut(
                if (link.endsWith(strings32[0])) link else link + strings32[0],
                if (displayName.isEmpty()) item.product().name() else displayName,
                iconPath
            )
    }

    private fun registerLink(item: ToolboxItem, path: String) =
        Encoder.instance.deleteShortcut(
            if (path.endsWith(strings32[9])) path else path + strings32[0]
        )

    private fun cleanLinks(item: ToolboxItem) {
        if (item.product().launchSettings().executablePath().isEmpty())
            return
        // writeDesktopEntry supplies the path of the item's primary shortcut.
        createLink(item, writeDesktopEntry(item))
        val expectedPath = item.installation().directory()
        Logger.a("${strings32[11]}$expectedPath")
        // Recreate every existing shortcut that points into this item's installation
        for (directory in listOf(
            AppHolder.getSettingsDir(),
            FileCopier.resolveChild(AppHolder.getCacheDir(), strings32[13])
        )) {
            if (directory.exists()) {
                // A null listing is treated as empty.
                val shortcuts = directory.listFiles(FileNameMatchFilter) ?: arrayOf()
                for (shortcut in shortcuts) {
                    val info = Encoder.instance.readShortcut(shortcut)
                    // Files that readShortcut can't parse are skipped. Matching is a string-prefix
                    // test against the installation's canonical path.
                    if (info != null && info.targetPath().startsWith(expectedPath.canonicalPath)) {
                        Logger.a("${strings32[8]}${shortcut.absolutePath}")
                        createLink(item, shortcut.absolutePath)
                    }
                }
            }
        }
    }

    override fun onCleared() {
        // An empty directory means the bin directory itself is scanned.
        val targetDirectory = if (directory.isNotEmpty()) {
            FileCopier.resolveChild(AppHolder.getBinDir(), directory)
        } else {
            AppHolder.getBinDir()
        }
        Logger.info("${strings32[5]}$targetDirectory")
        // Remove shortcuts whose target no longer exists
        for (linkPath in targetDirectory.listFiles() ?: arrayOf()) {
            // Only files that read as shortcuts are examined, and only those with a missing target
            // are deleted.
            val link = Encoder.instance.readShortcut(linkPath) ?: continue
            if (!File(link.targetPath()).exists()) {
                Logger.a("${strings32[12]}$linkPath")
                linkPath.delete()
            }
        }
    }

    companion object {
        private val pathResolver = IconPathResolver()

        private val strings32 = (object {}).decode('見' xor 0x00fb, "" + '\ue645' + '\uce45' + '\uc956' + '\ue270' + '\u9be8' + '\u9156' + '\uff7d' + '\ud55c' + '\ue567' + '\uad76' + '\ud7d6' + '\uf1d6' + '\uc856' + '\uab31' + '\ub12d' + '\u85dc' + '\u8839' + '\ue18d')
    }
}
