/*
 * Manages where installed applications live on disk. It derives a root directory from the
 * settings, resolves per-application and per-channel paths beneath it, scans builds under it, and
 * can move the whole apps subtree when the configured location changes. The root is held in the
 * mutable installDir, which every path helper reads, so relocate changes it only after the data
 * has been moved or created. A relocation failure goes through notifyUser and leaves the old root
 * in place. User-facing and log text comes from a string table decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import org.tinylog.b.VX
import java.io.File

class AppDirectoryManager(
    settingsManager: SettingsStore2,
    private val notifier: ProgressNotifier,
) {
    /**
     * Set once from the settings file path. The data subdirectory is created here if missing, but
     * the stored root is the settings path itself.
     */
    private var installDir: File = run {
        val expanded = File(settingsManager.getSettings().file)
        VX.j.b(strings[8] + expanded + strings[32])
        File(expanded, strings[26]).let { dataDir -> if (!dataDir.exists()) dataDir.mkdirs() }
        expanded
    }

    /**
     * Builds root/<subdir>/<applicationType>/<channelId> through two nested resolveChild calls.
     */
    fun resolveChannelDir(applicationType: String, channelId: String): File =
        FileUtils.resolveChild(
            FileUtils.resolveChild(File(installDir, strings[21]), applicationType),
            channelId,
        )

    fun getItemFile(channelId: String, item: AppManifest): File =
        File(resolveChannelDir(item.appId, channelId), item.build)

    /**
     * Each call scans with a fresh BuildScanner over the current root, so the results follow any
     * earlier relocate.
     */
    fun listLocalApps(locals: ToolboxItemManager): List<InstalledItem> =
        BuildScanner(installDir).scanBuilds(locals)

    /**
     * The installDir parameter shadows the field. Only its canonical path is passed on, while the
     * scanner still uses this.installDir. The !! makes a missing build throw NullPointerException.
     */
    fun installItem(channel: ChannelDescriptor, installDir: File, item: AppManifest): InstalledItem {
        if (channel.isDetected()) {
            ErrorReporter.report(strings[37])
        }
        val canonical = installDir.canonicalPath
        return BuildScanner(this.installDir).findBuild(channel, canonical, item)!!
    }

    suspend fun relocate(settingsManager: SettingsStore2, locals: ToolboxItemManager) {
        val currentInstall = installDir
        val newInstall = File(settingsManager.getSettings().file)
        // File equality compares path names, so an unchanged setting returns before touching the
        // disk.
        if (currentInstall == newInstall) return

        val originalDir = settingsManager.getTokenState()
        originalDir.emit(strings[9] + newInstall)
        val oldAppDirectory = appsDirectory()
        val newAppDirectory = FileUtils.resolveChild(newInstall, strings[26])

        // Prefers usableSpace and falls back to freeSpace when that is zero. If both are zero, the
        // target is 0 and the size check below is skipped, so the move goes ahead.
        val target = maxOf(newAppDirectory.usableSpace, 0L).takeIf { it > 0 } ?: newAppDirectory.freeSpace
        if (target > 0) {
            val required = FileUtils.directorySize(oldAppDirectory)
            // Example: 5 GB required against a 3 GB target warns the user and returns before any
            // file is moved.
            if (required > target) {
                val reportString = strings[13] +
                        FileUtils.formatBytes(required) +
                        strings[18] +
                        FileUtils.formatBytes(target)
                notifyUser(settingsManager, reportString)
                return
            }
        }

        // With nothing to move, only the new data directory is created.
        if (!oldAppDirectory.exists()) {
            VX.j.b(strings[5])
            newAppDirectory.mkdirs()
        } else {
            try {
                moveAppDirectory(oldAppDirectory, newAppDirectory)
            } catch (err: Throwable) {
                val userUpdatedString = strings[3] + (err.message ?: strings[33])
                notifyUser(settingsManager, userUpdatedString)
                return
            }
        }

        // Reached only after a successful move or creation. The root switches before the refresh
        // and the update notifications run.
        installDir = newInstall
        locals.refresh()
        settingsManager.getUpdatesState().emitUpdate()
        notifier.showInfo(strings[12])
    }

    private fun appsDirectory(): File = File(installDir, strings[26])

    /**
     * Tries a direct move first. If that throws, it copies the tree instead, removing a partial
     * copy when the copy fails, and then deletes the old directory. Every path that does not throw
     * returns true.
     */
    private fun moveAppDirectory(oldAppDirectory: File, newAppDirectory: File): Boolean {
        VX.j.b(strings[36] + oldAppDirectory + strings[23] + newAppDirectory)
        if (newAppDirectory.exists()) {
            VX.j.d(strings[38])
            ErrorReporter.report(strings[14])
        }
        try {
            FileUtils.moveFile(oldAppDirectory, newAppDirectory)
            VX.j.b(strings[22] + newAppDirectory)
            return true
        } catch (err: Throwable) {
            VX.j.d(err, strings[7] + oldAppDirectory + strings[16] + newAppDirectory)
        }
        VX.j.b(strings[0])
        try {
            FileUtils.copyTree(oldAppDirectory, newAppDirectory)
        } catch (err: Throwable) {
            VX.j.d(err, strings[6] + oldAppDirectory + strings[11] + newAppDirectory)
            try {
                FileUtils.deleteRecursively(newAppDirectory)
            } catch (cleanErr: Throwable) {
                VX.j.d(cleanErr, strings[39])
            }
            ErrorReporter.report(strings[15] + oldAppDirectory + strings[11] + newAppDirectory)
        }
        VX.j.b(strings[17] + newAppDirectory + strings[27] + oldAppDirectory)
        try {
            FileUtils.deleteRecursively(oldAppDirectory)
        } catch (cleanErr: Throwable) {
            VX.j.d(cleanErr, strings[35])
        }
        return true
    }

    /**
     * Logs the message, passes a ReportCallback bound to this manager to the settings update,
     * warns the user, then emits an update.
     */
    internal suspend fun notifyUser(settingsManager: SettingsStore2, message: String) {
        VX.j.d(message)
        settingsManager.update(ReportCallback(this))
        notifier.showWarning(message)
        settingsManager.getUpdatesState().emitUpdate()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are stored as two masked blocks of length-prefixed chunks and decoded once on class load.
        private fun decodeStrings(): Array<String> {
            // Walks each block chunk by chunk, reading the next chunk's length from the character
            // that follows it. When a block runs out, the second block's key and first length are
            // loaded. Running out a second time ends the loop. Capacity is fixed at 40 entries.
            val decoded = arrayOfNulls<String>(40)
            var count = 0
            var data = ""
            var chunkLength = '\u001a'.code
            var key = 124
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = unmask(key, toMaskedChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < data.length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (key == 80) break
                data = ""
                chunkLength = '\u0017'.code
                key = 80
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that cycles every seven positions.
         * Interning lets equal results share one instance.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 54
                    1 -> 95
                    2 -> 16
                    3 -> 37
                    4 -> 38
                    5 -> 59
                    else -> 107
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
