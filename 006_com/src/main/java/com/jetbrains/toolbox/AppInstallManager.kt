/*
 * Manages the on-disk root under which applications are installed. The constructor reads the
 * install location from a settings snapshot and makes sure its apps subdirectory exists, and
 * per-channel and per-item paths are built under that root. Listing and creating installations go
 * to an InstallScanner built over the current root. moveAppDirectory relocates the apps tree when
 * the configured location changes. Only when that succeeds does it swap baseDirectory, reload the
 * cache store and fire the third state signal; otherwise it shows an error and calls
 * watchSettings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppItem
import org.tinylog.kotlin.Logger
import java.io.File

@Suppress("LongMethod")
class AppInstallManager(settingsManager: SettingsManager, private val notifier: Notifier) {
    private var baseDirectory: File

    init {
        var rootDirectory = File(settingsManager.snapshot().installLocation())
        Logger.info(strings[32] + rootDirectory + strings[4])

        val appsDirectory = File(rootDirectory, strings[30])

        // The apps subdirectory and any missing parents are created only when absent, so an
        // existing tree is left untouched.
        if (!appsDirectory.exists()) {
            appsDirectory.mkdirs()
        }

        baseDirectory = rootDirectory
    }

    /**
     * Builds two levels under the apps directory, first the application type and then the channel
     * id.
     */
    fun getChannelDirectory(applicationType: String, channelId: String): File {
        val appsDirectory = File(baseDirectory, strings[30])
        return FileUtils.resolve(FileUtils.resolve(appsDirectory, applicationType), channelId)
    }

    /**
     * Appends the item's own install folder name under the channel directory chosen by the item's
     * application type.
     */
    fun getItemFile(channelId: String, item: AppItem): File {
        val dir = getChannelDirectory(item.applicationType(), channelId)
        return File(dir, item.installDirectoryName())
    }

    fun listInstallations(locals: CacheStore): List<DetectedItem> {
        val finder = InstallScanner(baseDirectory)

        return finder.findItems(locals)
    }

    fun installApp(channel: Channel, installDir: File, item: AppItem): DetectedItem {
        // A blocked channel is reported through Dialogs.fail before any scanning is done.
        if (channel.isInstallBlocked()) {
            Dialogs.fail(strings[28])
        }

        val finder = InstallScanner(baseDirectory)

        // Passing the canonical path records the installation with symlinks and relative segments
        // resolved. The !! turns a null result into a NullPointerException.
        return finder.createInstallation(
            channel,
            installDir.canonicalPath,
            item
        )!!
    }

    //moves the app files to a new directory
    suspend fun moveAppDirectory(settingsManager: SettingsManager, locals: CacheStore) {
        val newDirectory = File(settingsManager.snapshot().installLocation())

        // Path equality of the File objects means the location did not change, so there is nothing
        // to move.
        if (baseDirectory == newDirectory) {
            return
        }

        val installationProgress = settingsManager.getSecondState()
        installationProgress.post(getI18n().tr(strings[41], newDirectory))

        val oldAppDirectory = getAppsDirectory()

        val newParent = FileUtils.resolve(newDirectory, strings[8])
        val usableBytes = newParent.usableSpace
        // Prefers usableSpace and falls back to freeSpace when usable space reports zero or less.
        val availableBytes = if (usableBytes > 0) usableBytes else newParent.freeSpace
        // When no positive free-space figure is available, the directory is not measured and
        // requiredBytes stays 0, which skips the check below. For example, 5 GB required against 2
        // GB available aborts the move.
        val requiredBytes = if (availableBytes <= 0) 0L else FileUtils.directorySize(oldAppDirectory)

        if (availableBytes > 0 && requiredBytes > availableBytes) {
            Logger.c(strings[2] + FileUtils.formatBytes(requiredBytes) + strings[13] + FileUtils.formatBytes(availableBytes))
            notifier.showError(getI18n().tr(strings[26], FileUtils.formatBytes(requiredBytes), FileUtils.formatBytes(availableBytes)))

            watchSettings(settingsManager)
            return
        }

        // With no existing apps tree there is nothing to copy, so only the new apps directory is
        // created.
        if (!oldAppDirectory.exists()) {
            Logger.info(strings[19])
            newParent.mkdirs()
        } else {
            try {
                moveAppFiles(oldAppDirectory, newParent)
            } catch (throwable: Throwable) {
                Logger.c(strings[31] + (throwable.message ?: strings[43]))
                notifier.showError(getI18n().tr(strings[5]))
                watchSettings(settingsManager)
                return
            }
        }

        // The root switches only after the files are in place, so the reload and later lookups see
        // the new location.
        baseDirectory = newDirectory

        locals.reload()

        val thirdState = settingsManager.getThirdState()
        StateSignals.trigger(thirdState)

        notifier.showInfo(getI18n().tr(strings[27]))
    }

    private fun getAppsDirectory(): File {
        return File(baseDirectory, strings[30])
    }

    /**
     * Tries a direct move first. If the move fails, it copies the tree, removes a partial copy and
     * calls Dialogs.fail when copying fails, then deletes the old tree. Errors while deleting the
     * old tree are only logged, and every path that does not throw returns true.
     */
    private fun moveAppFiles(oldAppDirectory: File, newAppDirectory: File): Boolean {
        Logger.info(strings[6] + oldAppDirectory + strings[14] + newAppDirectory)
        // An existing target is reported through Dialogs.fail before any move is attempted.
        if (newAppDirectory.exists()) {
            Logger.c(strings[29])
            Dialogs.fail(strings[33])
        }

        try {
            FileUtils.moveFile(oldAppDirectory, newAppDirectory)
            Logger.info(strings[23] + newAppDirectory)
            return true
        } catch (throwable: Throwable) {
            Logger.error(throwable, strings[7] + oldAppDirectory + strings[1] + newAppDirectory)
        }

        Logger.info(strings[22])
        try {
            FileUtils.copyTree(oldAppDirectory, newAppDirectory)
        } catch (throwable: Throwable) {
            Logger.error(throwable, strings[16] + oldAppDirectory + strings[3] + newAppDirectory)
            try {
                FileUtils.deletePath(newAppDirectory)
            } catch (cleanupError: Throwable) {
                Logger.error(cleanupError, strings[36])
            }
            Dialogs.fail(strings[15] + oldAppDirectory + strings[3] + newAppDirectory)
        }

        Logger.info(strings[44] + newAppDirectory + strings[38] + oldAppDirectory)
        try {
            FileUtils.deletePath(oldAppDirectory)
        } catch (throwable: Throwable) {
            Logger.error(throwable, strings[45])
        }
        return true
    }

    /**
     * Registers a new SettingsChangeHandler for this manager, then fires the same third state
     * signal that a successful move fires.
     */
    internal suspend fun watchSettings(settingsManager: SettingsManager) {
        settingsManager.update(SettingsChangeHandler(this))
        val thirdState = settingsManager.getThirdState()
        StateSignals.trigger(thirdState)
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Fills a 46-entry table by walking the data in chunks. The length of each chunk after
            // the first is read from the character that follows the previous chunk, and each chunk
            // is decoded with its block's key. When the first block runs out, a second block with
            // its own starting chunk length and key is processed, and then the loop ends.
            val result = arrayOfNulls<String>(46)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '/'.code
            var offset = -1
            var key = 104
            var lastBlock = false
            while (true) {
                offset++
                result[index++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // the table is stored in two blocks, each with its own key
                lastBlock = true
                data = ""
                length = data.length
                chunkLength = '\u0013'.code
                offset = -1
                key = 99
            }
            return result as Array<String>
        }

        /**
         * Applies an extra xor only to single-character chunks, before the main decode.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with the key combined with a mask that repeats every seven
         * positions. The results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 109
                    2 -> 33
                    3 -> 85
                    4 -> 92
                    5 -> 77
                    else -> 34
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
