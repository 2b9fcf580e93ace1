/*
 * Owns the root folder where tools are installed and maps channels and builds to folders under its
 * apps subfolder, laid out as apps/type/channel/build. Loading and refreshing installed items is
 * handed to LocalApplicationsFeedLoader, which is built fresh on each call over the current root.
 * When settings name a new root, onSettingsChange shows a progress modal, checks free space and
 * moves the apps tree. Only after that does it switch the root and reload the local feed; on
 * failure it writes the old root back into settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.moveFile
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class LocalApplicationsFeed(
    private val settingsManager: SettingsManager,
    private val uiGlobalState: UIGlobalState,
    private val notifications: Notifications,
    private val i18n: I18n,
) {

    /**
     * Read once from settings at construction; after that it changes only in onSettingsChange,
     * after a successful move. The apps subfolder is created up front.
     */
    private var applicationsDirectory: File = File(settingsManager.settings.value.applicationInstallDirectory).also { persistentDir ->
        Logger.info("Using $persistentDir as applications install directory")
        val appDir = File(persistentDir, "apps")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
    }

    /**
     * For example, root /data, type IDE and channel c1 give /data/apps/IDE/c1.
     */
    fun getChannelDir(applicationType: String, channelId: String): File = File(applicationsDirectory, "apps") / applicationType / channelId

    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        val channelDir = getChannelDir(item.applicationType.value, channelId)
        return File(channelDir, item.build.value)
    }

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> =
        LocalApplicationsFeedLoader(applicationsDirectory).start(locals)

    /**
     * Detected channels are not refreshed here and go to errorResult instead. For other channels,
     * a null result from the loader makes the !! throw NullPointerException.
     */
    fun refreshItem(channel: LocalChannel, installDir: File): LocalFeedItem = if (channel.isDetected) {
        errorResult("Failed to refresh detected application")
    } else {
        val loader = LocalApplicationsFeedLoader(applicationsDirectory)
        loader.refreshItem(channel, installDir.canonicalPath)!!
    }

    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val newAppDirectory = File(settingsManager.settings.value.applicationInstallDirectory)
        // File equality compares path strings, so the same folder written differently still counts
        // as a change.
        if (applicationsDirectory != newAppDirectory) {
            uiGlobalState.state.value = UIModalState.Progress(i18n.tr("Moving installed tools to {{pathToDirectory}}", "pathToDirectory" to newAppDirectory.absolutePath))
            val fromPath = getApplicationsDir()
            val toPath = newAppDirectory / "apps"
            // usableSpace is 0 when it cannot be determined, so freeSpace is tried next; if both
            // are 0, the size check is skipped and the move is attempted anyway.
            val availableSpace = toPath.usableSpace.takeIf { it > 0 } ?: toPath.freeSpace
            if (availableSpace > 0) {
                val requiredSpace = getDirectoryInfo(fromPath).size

                // For instance, 6 GB of installed tools against 4 GB available aborts before any
                // file is touched.
                if (requiredSpace > availableSpace) {
                    Logger.error("Not enough free space on target partition: needed ${humanFileSize(requiredSpace)}, available ${humanFileSize(availableSpace)}")
                    notifications.showErrorMessage(
                        i18n.tr(
                            "Not enough free space on target partition: needed {{neededSize}}, available {{availableSize}}",
                            "neededSize" to humanFileSize(requiredSpace),
                            "availableSize" to humanFileSize(availableSpace)
                        )
                    )
                    abortMoveLocalItems(settingsManager)
                    return
                }
            }

            // With no old apps folder there is nothing to carry over, so only the target is
            // created.
            if (!fromPath.exists()) {
                Logger.info("Application directory doesn't exist, skip copying")
                toPath.mkdirs()
            } else {
                try {
                    moveLocalItems(fromPath, toPath)
                } catch (t: Throwable) {
                    Logger.error("Failed to change applications directory ${t.message ?: ", please exit all running application"}")
                    notifications.showErrorMessage(i18n.tr("Failed to change applications directory"))
                    abortMoveLocalItems(settingsManager)
                    return
                }
            }
            // Reached only after the move, so an abort leaves the field pointing at the old folder
            // that abortMoveLocalItems writes back.
            applicationsDirectory = newAppDirectory
            locals.updateLocalFeed()
            uiGlobalState.state.value = UIModalState.Normal
            notifications.showInfoMessage(i18n.tr("Applications directory changed"))
        }
    }

    private fun getApplicationsDir(): File {
        return File(applicationsDirectory, "apps")
    }

    /**
     * The target must not exist yet; otherwise the method goes to errorResult. It tries moveFile
     * first. If that throws, it copies the tree and then deletes the source, and a failed delete
     * of the source is only logged.
     */
    private fun moveLocalItems(oldAppDirectory: File, newAppDirectory: File) = if (!newAppDirectory.exists()) {
        Logger.info("Moving installed tools from${oldAppDirectory}to$newAppDirectory")

        var success = false
        try {
            moveFile(oldAppDirectory, newAppDirectory)
            success = true
        } catch (e: Throwable) {
            Logger.error(e, "Failed to move $oldAppDirectory to $newAppDirectory")
            Logger.info("Reverting to copy & delete")
        }

        if (!success) {
            try {
                copyRecursively(oldAppDirectory, newAppDirectory)
            } catch (e: Throwable) {
                Logger.error(e, "Failed to copy $oldAppDirectory to $newAppDirectory")
                // Removes a partial copy so a later attempt does not fail the existing-target
                // check.
                try {
                    newAppDirectory.deleteRecursively()
                } catch (e: Throwable) {
                    Logger.error(e, "Failed to remove newly created directory")
                }
                errorResult("Failed to copy $oldAppDirectory to $newAppDirectory")
            }

            Logger.info("Moved all files to $newAppDirectory Removing $oldAppDirectory")
            try {
                oldAppDirectory.deleteRecursively()
            } catch (e: Throwable) {
                Logger.error(e, "Failed to remove old applications directory")
            }
        } else {
            Logger.info("Moved all tools to $newAppDirectory")
        }
        true
    } else {
        Logger.error("Target directory exists")
        errorResult("Target directory exists")
    }

    /**
     * Writes the still-current root back into settings, which undoes the change that started the
     * move, and closes the progress modal.
     */
    private fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        settingsManager.settings.update { settings: SelfSettings ->
            settings.withNewInstallDirectoryForTools(applicationsDirectory.absolutePath)
        }
        uiGlobalState.state.value = UIModalState.Normal
    }
}
