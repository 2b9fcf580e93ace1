package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Manages the Toolbox application directory and the installs inside it.
 * It also allows for the relocation of the generic application data directory.
 */
class AppDirectoryMover(settingsManager: SettingsManager, private val notifier: DialogPresenter) {
    /**
     * The current install directory.
     */
    private var directory = File(settingsManager.snapshot().installDirectory)

    init {
        val dir = directory
        Logger.info(strings[40] + dir + strings[25])

        val dataDir = File(dir, strings[38])
        if (!dataDir.exists()) dataDir.mkdirs()
    }

    fun getItemFile(channelId: String, item: Defaults2) = File(getChannelDirectory(item.applicationType, channelId), item.fileName)
    fun getChannelDirectory(applicationType: String, channelId: String) = File(directory, strings[38]).resolveFile(applicationType).resolveFile(channelId)

    fun listInstalls(locals: ToolboxItemManager): List<ChannelItem> = LocalItemScanner(directory).findItems(locals)

    fun prepareInstall(channel: ChannelInfo, installDir: File, item: Defaults2): ChannelItem {
        if (channel.isDetected) throwWithCause(strings[3])

        return LocalItemScanner(directory).resolveItem(channel, installDir.canonicalPath, item)!!
    }

    /**
     * Relocates the Toolbox App data to the install directory from the settings. The data
     * directory is moved, or copied and then deleted when the move fails. Nothing is done
     * when the directory has not changed.
     */
    suspend fun relocateApp(settingsManager: SettingsManager, locals: ToolboxItemManager) {
        val snapshot = settingsManager.snapshot()
        val newDir = File(snapshot.installDirectory)
        if (directory == newDir) return

        settingsManager.getMutableNameFlow().emit(i18n.tr(strings[0], newDir))

        val oldDataDir = getDataDirectory()
        val newDataDir = newDir.resolveFile(strings[22])
        val destOsSpace = newDataDir.usableSpace.let { if (it > 0) it else newDataDir.freeSpace }
        if (destOsSpace > 0) {
            val dataSize = oldDataDir.directorySize()
            if (dataSize > destOsSpace) {
                Logger.c(strings[19] + dataSize.formatBytes() + strings[21] + destOsSpace.formatBytes())
                notifier.showError(i18n.tr(strings[36], dataSize.formatBytes(), destOsSpace.formatBytes()))

                checkLocation(settingsManager)
                return
            }
        }

        if (!oldDataDir.exists()) {
            Logger.info(strings[10])
            newDataDir.mkdirs()
        } else {
            try {
                moveAppDirectory(oldDataDir, newDataDir)
            } catch (t: Throwable) {
                val msg = t.message ?: strings[16]
                Logger.c(strings[31] + msg)
                notifier.showError(i18n.tr(strings[2]))

                checkLocation(settingsManager)
                return
            }
        }

        directory = newDir
        locals.refresh()

        settingsManager.getMutableRefreshFlow().awaitFirst()

        notifier.showMessage(i18n.tr(strings[23]))
    }

    private fun getDataDirectory() = File(directory, strings[38])


    /**
     * Moves the app data directory from one location to another. When the move fails, the
     * directory is copied and the original location is deleted afterwards. Fails if the
     * target directory already exists.
     */
    
    private fun moveAppDirectory(oldAppDirectory: File, newAppDirectory: File): Boolean {
        Logger.info(strings[43] + oldAppDirectory + strings[37] + newAppDirectory)

        if (newAppDirectory.exists()) {
            Logger.c(strings[24])

            throwWithCause(strings[8])
        }

        try {
            oldAppDirectory.moveFile(newAppDirectory)
        } catch (t: Throwable) {
            Logger.error(t, strings[4] + oldAppDirectory + strings[9] + newAppDirectory)

            Logger.info(strings[27])

            try {
                oldAppDirectory.copyDirectory(newAppDirectory)
            } catch (t: Throwable) {
                Logger.error(t, strings[26] + oldAppDirectory + strings[44] + newAppDirectory)

                try {
                    newAppDirectory.deleteFile()
                } catch (t: Throwable) {
                    Logger.error(t, strings[42])
                }

                throwWithCause(strings[41] + oldAppDirectory + strings[44] + newAppDirectory)
            }

            Logger.info(strings[14] + newAppDirectory + strings[1] + oldAppDirectory)

            try {
                oldAppDirectory.deleteFile()
            } catch (t: Throwable) {
                Logger.error(t, strings[45])
            }

            return true
        }

        Logger.info(strings[18] + newAppDirectory)
        return true
    }

    // Updates the settings with the current directory and waits for the next refresh.
    private suspend fun checkLocation(settingsManager: SettingsManager) {
        settingsManager.update(AbsolutePathAction(this))
        settingsManager.getMutableRefreshFlow().awaitFirst()
    }

    companion object {
        private val strings = buildStrings()
    }
}
