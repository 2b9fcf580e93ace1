/*
 * Holds the current application directory, taken from settings, and derives channel and build
 * directories from it under a data subfolder whose name comes from the string table. Scanning and
 * loading installed builds is handed to LocalBuildScanner rooted at that directory.
 * relocateAppData moves the data folder when the path in settings changes. It checks disk space,
 * then moves or creates the new folder, and only then swaps appDirectory. If it fails,
 * switchLocation writes the old path back into settings. All log and message text comes from a
 * table in the companion object, decoded once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import java.io.File
import org.tinylog.kotlin.Logger

class PathResolver(settingsManager: SettingsManager, private val notifier: Notifier) {

    /**
     * Mutable because relocateAppData replaces it after a migration succeeds. At construction the
     * apply block also makes sure one subfolder exists, creating missing parents with mkdirs.
     */
    private var appDirectory: File = File(settingsManager.getSettings().appPath).apply {
        Logger.info(strings[23] + this + strings[18])
        File(this, strings[42]).let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
    }

    /**
     * The path has the form appDirectory/data/applicationType/channelId, with one resolveFile call
     * per level.
     */
    fun getChannelDirectory(applicationType: String, channelId: String): File {
        return File(appDirectory, strings[41]).resolveFile(applicationType).resolveFile(channelId)
    }

    /**
     * The item's idField is the application type and its build string is the leaf folder name.
     */
    fun getItemDirectory(channelId: String, item: PluginDescriptor): File {
        return File(getChannelDirectory(item.idField, channelId), item.build)
    }

    fun findInstallations(locals: ItemInstallManager): List<AppItem> =
        LocalBuildScanner(appDirectory).scanBuilds(locals)

    /**
     * Detected channels are rejected before loading. The !! turns a null result from loadBuild
     * into a NullPointerException, and the install path is passed in canonical form.
     */
    fun install(channel: ChannelKey, installDir: File, item: PluginDescriptor): AppItem {
        if (channel.isDetected) {
            ErrorLog.failWithAll(strings[19])
        }

        return LocalBuildScanner(appDirectory).loadBuild(channel, installDir.canonicalPath, item)!!
    }

    /**
     * File equality compares path strings, so two different spellings of the same folder still
     * count as a change.
     */
    suspend fun relocateAppData(settingsManager: SettingsManager, locals: ItemInstallManager) {
        val newAppDirectory = File(settingsManager.getSettings().appPath)
        if (appDirectory == newAppDirectory) return // nothing to do

        settingsManager.getUrlState().emit(i18n.tr(strings[12], newAppDirectory))
        val oldDataDirectory = getDataDirectory()
        val newDataDirectory = newAppDirectory.resolveFile(strings[41])
        // check disk space
        val usableSpace = newDataDirectory.usableSpace
        // usableSpace returns 0 when the size cannot be read, for example when the path does not
        // exist yet, so freeSpace is tried next.
        val availableSpace = if (usableSpace > 0L) usableSpace else newDataDirectory.freeSpace
        // When the space is still unknown, the old folder is not measured and the check below
        // passes. For example, usable 0 and free 0 gives required 0 and the move goes ahead; 5 GB
        // available against 8 GB required instead reports the error and reverts.
        val requiredSpace = if (availableSpace <= 0L) 0L else getDirectorySize(oldDataDirectory)
        if (availableSpace > 0L && requiredSpace > availableSpace) {
            Logger.c(strings[38] + formatBytes(requiredSpace) + strings[10] + formatBytes(availableSpace))
            notifier.showError(i18n.tr(strings[24], formatBytes(requiredSpace),
                 formatBytes(availableSpace)))
            // Settings already hold the new path, so switchLocation writes the unchanged
            // appDirectory back.
            switchLocation(settingsManager)
            return
        }

        if (!oldDataDirectory.exists()) {
            // create new dir if old one is not existing
            Logger.info(strings[17])
            newDataDirectory.mkdirs()
        } else {
            // migrate data
            try {
                // Any Throwable from the move is caught here, and the old location is restored in
                // settings.
                moveDirectory(oldDataDirectory, newDataDirectory)
            } catch (e: Throwable) {
                Logger.c(strings[25] + (e.message ?: strings[9]))
                notifier.showError(i18n.tr(strings[33]))
                // switch back to the initial path
                switchLocation(settingsManager)
                return
            }
        }

        // update the path resolver
        appDirectory = newAppDirectory

        // By this point appDirectory has been swapped, and only after the data moved. The method
        // then waits for the install manager to go idle and for the error-state signal before it
        // shows success.
        locals.awaitIdle()

        SignalAwaiter.await(settingsManager.getErrorState())

        notifier.show(i18n.tr(strings[30]))
    }

    private fun getDataDirectory(): File {
        return File(appDirectory, strings[41])
    }

    private fun moveDirectory(oldAppDirectory: File, newAppDirectory: File): Boolean {
        Logger.info(strings[16] + oldAppDirectory + strings[31] + newAppDirectory)
        // An existing target is rejected, so a migration never merges into or overwrites existing
        // data.
        if (newAppDirectory.exists()) {
            Logger.c(strings[32])

            ErrorLog.failWithAll(strings[13])
        }

        try {
            moveFile(oldAppDirectory, newAppDirectory)
        } catch (t: Throwable) {
            Logger.error(t, strings[44] + oldAppDirectory+ strings[39] + newAppDirectory)
            Logger.info(strings[14])

            // fall back to copy and delete
            try {
                // The fallback copies first and deletes the source only after the copy has
                // finished.
                copyRecursively(oldAppDirectory, newAppDirectory)
            } catch (t: Throwable) {
                Logger.error(t, strings[34] + oldAppDirectory + strings[0] + newAppDirectory)

                // Removing the partial copy is best effort, and its own error is only logged so
                // the copy failure is still the one reported.
                try {
                    // try to remove the target directory
                    deleteRecursively(newAppDirectory)
                } catch (swallowed: Throwable) {
                    Logger.error(swallowed, strings[20])
                }

                ErrorLog.failWithAll(strings[26] + oldAppDirectory + strings[0] + newAppDirectory)
            }

            // delete the source only if it was copied successfully
            Logger.info(strings[8] + newAppDirectory + strings[1] + oldAppDirectory)
            try {
                // If deleting the source fails, the call still returns true and the old data stays
                // on disk.
                deleteRecursively(oldAppDirectory)
            } catch (swallowed: Throwable) {
                // do not throw an error here
                Logger.error(swallowed, strings[11])
            }
            return true
        }

        Logger.info(strings[27] + newAppDirectory)
        return true
    }

    private suspend fun switchLocation(settingsManager: SettingsManager) {
        // Errors from the update are then awaited through the settings error state.
        settingsManager.updateSettings { settings: MutableSettings -> settings.setAppPath(appDirectory.absolutePath) }
        SignalAwaiter.await(settingsManager.getErrorState())
    }

    companion object {
        private val strings = buildStrings()

        // the string table is stored encoded and decoded once when the class is loaded
        private fun buildStrings(): Array<String> {
            // Two segments fill the 46 slots, and the count returned by the first is where the
            // second starts.
            val result = arrayOfNulls<String>(46)
            var count = 0
            count = decodeSegment("", 4, 54, result, count)
            decodeSegment("", 15, 28, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // each entry is followed by a char holding the length of the next entry
        private fun decodeSegment(data: String, firstLength: Int, key: Int, result: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            // Starting at -1 lets the increment at the top of the loop skip each length char. With
            // firstLength 4, entry 0 is data[0..4), data[4] gives the next length n, and the next
            // entry is data[5..5+n).
            var index = -1
            while (true) {
                index++
                result[count++] = decodeChars(key, unmask(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= data.length) {
                    return count
                }
                chunkLength = data[index].code
            }
        }

        /**
         * Only one-character entries get the extra XOR with 0x28; longer entries are returned
         * unchanged.
         */
        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars, so index 8 uses the same mask as index 1. Each
                // char is XORed with key XOR mask.
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 29
                    2 -> 43
                    3 -> 45
                    4 -> 85
                    5 -> 49
                    else -> 40
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled String instance for equal text.
            return String(chars).intern()
        }
    }
}
