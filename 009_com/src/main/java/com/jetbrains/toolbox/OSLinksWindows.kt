/*
 * Keeps Windows .lnk shortcuts in step with installed applications. Install, change and refresh
 * events create or rewrite a shortcut under the applications location, and uninstall removes it.
 * The shortcut name comes from getItemHelperPathImpl, optionally nested under pathInfix, and the
 * target is the package command resolved inside the item's install directory. After each create,
 * desktop and pinned-taskbar shortcuts that point into the item's channel directory are rewritten
 * to the new target. cleanupOsLinks separately deletes shortcuts whose target file no longer
 * exists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.getPathUnderRootDirectory
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.feed.orDefault
import com.jetbrains.toolbox.interop.Win32Integration
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.FileFilter

class OSLinksWindows(private val pathInfix : String, channel_settings: ChannelSettingsManagerBase) : OSLinks(channel_settings) {

    override val name = "OSLinks"

    /**
     * Returns null when the package has no command or when resolving it under the install
     * directory throws; the error is logged and no shortcut is made.
     */
    private fun resolveShortcutTargetPath(item: LocalFeedItem) : String? {
        val packageType = item.feedItem.`package`
        if (packageType.command.isEmpty()) return null
        val lnkTarget = try {
            getPathUnderRootDirectory(File(item.installDir), packageType.command)
        } catch (t: Throwable) {
            Logger.error(t)
            return null
        }
        return lnkTarget.absolutePath
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) { createShortcut(item) }
    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) { createShortcut(item) }
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
        if (item.feedItem.`package`.command.isEmpty()) return
        removeApplicationShortcut(retrieveItemHelperPath(item))
    }

    /**
     * Compares the stored name with one recomputed from the current link name. When they differ,
     * for example after the custom name changed, the old shortcut is removed first so two links do
     * not remain.
     */
    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        val oldName = retrieveItemHelperPath(item)
        val newName = getItemHelperPathImpl(item, getItemLinkName(item))
        if (newName != oldName) {
            removeApplicationShortcut(oldName)
        }
        createShortcut(item)
    }

    override fun getLinkRelativePath(item: LocalFeedItem, baseName: String): String {
        return getItemHelperPathImpl(item, baseName)
    }

    /**
     * A non-empty custom name wins. Otherwise the base name is used, with a space and the quality
     * name added for any channel id other than "ch-0". With pathInfix "Apps" and name "Foo", the
     * result is "Apps\Foo".
     */
    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        val itemCustomName = getCustomName(item).replaceRestrictedCharsAndTruncate()
        val applicationName = itemCustomName.ifEmpty {
            val feedItem = item.feedItem
            "$baseName${feedItem.run { if (item.channelId != "ch-0") " ${feedItem.quality.orDefault().name}" else "" }}"
        }
        return if (pathInfix.isEmpty()) applicationName else "$pathInfix\\$applicationName"
    }

    /**
     * Only shortcuts whose target can be read and no longer exists are deleted. If the directory
     * is missing, listFiles returns null and nothing happens.
     */
    override fun cleanupOsLinks() {
        val installationFile = if (pathInfix.isNotEmpty()) StandardPaths.applicationsLocationFile / pathInfix else StandardPaths.applicationsLocationFile
        Logger.info("Cleaning up outdated shortcuts in $installationFile")
        installationFile.listFiles()?.forEach {
            val target = Win32Integration.readShortcutTarget(it)
            if (target != null && !File(target.target).exists()) {
                Logger.debug("Removing outdated shortcut $it")
                it.delete()
            }
        }
    }

    private fun createShortcut(item: LocalFeedItem) {
        if (item.feedItem.`package`.command.isEmpty()) return
        ensureApplicationShortcut(item, storeItemHelperPath(item))
        val channelDir = item.channel.channelDirectory
        Logger.debug("Updating TaskBar and Desktop shortcuts for $channelDir")
        listOf(StandardPaths.desktopLocation, StandardPaths.appRoamingDataLocationFile / "../../Microsoft/Internet Explorer/Quick Launch/User Pinned/TaskBar").forEach {
            if (it.exists()) {
                val listLinks = it.listFiles(FileFilter { file -> file.isFile && file.extension == "lnk" }) ?: arrayOf<File>()
                for (shortcut in listLinks) {
                    val target = Win32Integration.readShortcutTarget(shortcut)
                    // Appending the separator stops a sibling directory that shares the prefix,
                    // such as C:\x\ch10 for channel C:\x\ch1, from matching.
                    if (target != null && target.target.startsWith(channelDir.canonicalPath + File.separator)) {
                        Logger.debug("Updating shortcut ${shortcut.absolutePath}")
                        ensureApplicationShortcut(item, shortcut.absolutePath)
                    }
                }
            }
        }
    }

    /**
     * Does nothing off Windows or when no target resolves. The .lnk suffix is added only if
     * missing, and the description falls back to the presentable name and version.
     */
    private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
        if (!OS.isWindows) return
        val lnkTarget = resolveShortcutTargetPath(item) ?: return
        val customShortcutName = getCustomName(item)
        Win32Integration.ensureShortcut(if (linkName.endsWith(".lnk")) linkName else "$linkName.lnk", customShortcutName.ifEmpty { getPresentableFullNameAndVersion(item.feedItem) }, lnkTarget)
    }

    private fun removeApplicationShortcut(linkName: String) {
        Win32Integration.removeShortcut(if (linkName.endsWith(".lnk")) linkName else "$linkName.lnk")
    }
}
