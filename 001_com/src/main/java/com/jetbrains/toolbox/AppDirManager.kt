/*
 * Manages the directory tree where tools are stored. The root comes from the settings snapshot,
 * and a fixed subdirectory is created under it at construction. Paths are resolved per application
 * type and channel beneath that subdirectory, and installed builds are scanned from the current
 * root. When settings name a new root, moveDataDir checks free space and relocates the
 * subdirectory. Only after that succeeds does it switch appDir, refresh the owner and emit a
 * notification; on any failure it warns and calls observeDataDir instead.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import java.io.File
import org.tinylog.kotlin.Logger

class AppDirManager(
    settingsManager: SettingsManager,
    private val dialogs: Notifier,
) {
    /**
     * The current root. Every resolve and scan reads it, so they keep using the old root until
     * moveDataDir completes a relocation.
     */
    private var appDir: File

    init {
        val fromSettings = File(settingsManager.snapshot.path)
        Logger.info(strings[37] + fromSettings + strings[31])

        val appsDir = File(fromSettings, strings[9])
        // The subdirectory is created up front so later scans and path resolution find it in
        // place.
        if (!appsDir.exists()) appsDir.mkdirs()

        this.appDir = fromSettings
    }

    fun resolveAppDir(applicationType: String, channelId: String) : File {
        val toolsDir = File(appDir, strings[9])
        // The result is appDir, then the fixed subdirectory, then applicationType, then channelId.
        // For example, type T and channel C end in .../T/C.
        val productsDir = FileUtils2.resolveFile(toolsDir, applicationType)
        val channelDir = FileUtils2.resolveFile(productsDir, channelId)
        return channelDir
    }

    fun resolveItemFile(channelId: String, item: AppDescriptor) : File {
        // The item's id serves as the application type and its build as the final path segment.
        return File(resolveAppDir(item.id, channelId), item.build)
    }

    fun listInstallations(locals: ToolboxOwner): List<InstalledTool> {
        // Callers must pass an owner that is a LocalToolsProvider, otherwise the cast throws
        // ClassCastException.
        return LocalBuildScanner(appDir).collectItems(locals as LocalToolsProvider)
    }

    fun installItem(channel: ShellLaunchersEvent, installDir: File, item: AppDescriptor): InstalledTool {
        // A detected channel is rejected before any scan takes place.
        if (channel.detected) {
            ErrorThrower.throwWithCause(strings[40])
        }

        val found = LocalBuildScanner(appDir).findItem(channel, installDir.canonicalPath, item)

        // If the scanner finds no matching item, this throws NullPointerException.
        return found!!
    }

    /**
     * Moves the data directory to the app directory currently configured in the settings.
     */
    suspend fun moveDataDir(settingsManager: SettingsManager, locals: ToolboxOwner) {
        val nextAppDir = File(settingsManager.snapshot.path)

        // File equality compares path strings, so the same location spelled differently still
        // counts as a change.
        if (appDir == nextAppDir) return

        settingsManager.pathFlow.dispatch(i18n.tr(strings[17], nextAppDir))


        val currentDataDir = getDataDir()
        val nextDataDir = FileUtils2.resolveFile(nextAppDir, strings[29])
        // A usableSpace of 0 falls back to freeSpace. If both are 0, the size is never computed
        // and the space check below is skipped.
        val freeSpace = nextDataDir.usableSpace.takeIf { it > 0 } ?: nextDataDir.freeSpace
        val dataDirSize = if (freeSpace <= 0) 0L else FileUtils2.directorySize(currentDataDir)

        // For example, with 3 GB of data and 2 GB free, the user is warned, the directory is
        // observed, and appDir stays unchanged.
        if (freeSpace > 0 && dataDirSize > freeSpace) {
            Logger.c(strings[32] + FileUtils2.formatSize(dataDirSize) + strings[42] + FileUtils2.formatSize(freeSpace))
            dialogs.warn(i18n.tr(strings[36], FileUtils2.formatSize(dataDirSize), FileUtils2.formatSize(freeSpace)))
            observeDataDir(settingsManager)
            return
        }

        if (currentDataDir.exists()) {
            try {
                moveAppDir(currentDataDir, nextDataDir)
            } catch (t: Throwable) {
                Logger.c(strings[19] + (t.message ?: strings[7]))
                dialogs.warn(i18n.tr(strings[30]))
                observeDataDir(settingsManager)
                return
            }
        } else {
            Logger.info(strings[2])
            nextDataDir.mkdirs()
        }

        // The root is switched only after the data has moved, so the refresh below scans the new
        // location.
        appDir = nextAppDir

        locals.refresh()
        emitUnit(settingsManager.notificationFlow)

        dialogs.info(i18n.tr(strings[33]))
    }

    private fun getDataDir() = File(appDir, strings[9])

    // Tries a plain move first and falls back to copying and deleting the old directory.
    private fun moveAppDir(oldAppDirectory: File, newAppDirectory: File) : Boolean {
        Logger.info(strings[25] + oldAppDirectory + strings[8] + newAppDirectory)
        // An existing target is never overwritten; the move is aborted instead.
        if (newAppDirectory.exists()) {
            Logger.c(strings[34])
            ErrorThrower.throwWithCause(strings[45])
        }

        return try {
            FileUtils2.moveFile(oldAppDirectory, newAppDirectory)
            Logger.info(strings[16] + newAppDirectory)
            true
        } catch (t: Throwable) {
            Logger.error(t, strings[6] + oldAppDirectory + strings[12] + newAppDirectory)

            Logger.info(strings[13])

            // If the copy fails, the partial target is deleted. This keeps the existence check
            // above from blocking a later attempt.
            try {
                FileUtils2.copyRecursive(oldAppDirectory, newAppDirectory)
            } catch (t2: Throwable) {
                Logger.error(t2, strings[11] + oldAppDirectory + strings[38] + newAppDirectory)

                try {
                    FileUtils2.deleteFile(newAppDirectory)
                } catch (t3: Throwable) {
                    Logger.error(t3, strings[15])
                }

                ErrorThrower.throwWithCause(strings[39] + oldAppDirectory + strings[38] + newAppDirectory)
            }

            Logger.info(strings[44] + newAppDirectory + strings[4] + oldAppDirectory)

            // A failed delete of the old directory is only logged, so the relocation still reports
            // success and the old data may remain.
            try {
                FileUtils2.deleteFile(oldAppDirectory)
            } catch (t2: Throwable) {
                Logger.error(t2, strings[14])
            }

            true
        }
    }


    private suspend fun observeDataDir(settingsManager: SettingsManager) {
        // Both failure paths end here, emitting on the same notification flow as a successful
        // move.
        settingsManager.observePaths(ApplicationPathWriter(this))

        emitUnit(settingsManager.notificationFlow)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two blocks of length-prefixed entries, each masked with its own key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(46)
            val count = decodeBlock("", 50, 19, table, 0)
            decodeBlock("", 19, 77, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * The first entry's length is passed in; each later length is read from the character just
         * before that entry. pos starts at -1 and is incremented before each read to step over
         * that length character. The returned next free index lets the second block continue
         * filling the table.
         */
        private fun decodeBlock(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var pos = -1
            var length = firstLength
            while (true) {
                pos++
                table[index++] = unmask(key, prepare(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return index
                length = blob[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character entries get an extra XOR before the shared unmasking step.
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles with period 7 over the character position and is XORed with the
                // block key.
                val salt = when (i % 7) {
                    0 -> 121
                    1 -> 35
                    2 -> 100
                    3 -> 42
                    4 -> 89
                    5 -> 117
                    else -> 19
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
