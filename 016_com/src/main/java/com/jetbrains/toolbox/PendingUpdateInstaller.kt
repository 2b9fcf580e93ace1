/*
 * Installs a pending macOS app update by running external helper programs through ElevatedRunner
 * on a temporary working folder, and keeps per-version state files in `directory`. When an
 * instance is built, it deletes the regular files in that directory that EntrySuffixFilter
 * accepts. The prepare, migrate and cancel hooks all lead to installFromArchive, and the finish
 * hook deletes the file named by loadState. Messages, file names and command arguments come from
 * the companion's string table, which is built when the class first loads.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.io.createTempDir
import org.tinylog.a.W8

class PendingUpdateInstaller(
    private val directory: File,
    storage: Storage
) : FileBasedInstaller(storage) {
    override fun getName(): String = strings6[2]

    /**
     * A listing or delete failure here is only logged, so constructing the installer does not fail
     * because of leftover files.
     */
    init {
        W8.i.a(strings6[49] + directory)
        try {
            // listFiles returns null when the directory is missing or unreadable, and that case is
            // treated as an empty list.
            val files = directory.listFiles(EntrySuffixFilter) ?: emptyArray()
            for (file in files) {
                if (file.isFile) {
                    tryExecute(file)
                }
            }
        } catch (t: Throwable) {
            W8.i.c(t)
        }
    }

    override fun onPrepare(env: EnvUtils) {
        installFromArchive(env)
    }

    override fun onMigrate(oldEnv: EnvUtils, installedEnv: EnvUtils) {
        // Installation runs against the old environment, and installedEnv is not used.
        installFromArchive(oldEnv)
    }

    override fun onRemove(env: EnvUtils) {
    }

    override fun onFinish(env: EnvUtils) {
        uninstallFile(env)
    }

    /**
     * If the recorded state path differs from the path built from the current default state, the
     * stale file is deleted before reinstalling.
     */
    override fun onCancel(env: EnvUtils) {
        val reference = loadState(env)
        val desired = buildPath(env, getDefaultState(env))
        W8.i.b(strings6[41] + reference + strings6[17] + desired)
        if (reference != desired) {
            tryExecute(File(reference))
        }
        installFromArchive(env)
    }

    /**
     * Uses the normalized installed-version key first. If that key is empty, it uses the manifest
     * heading alone for one particular product name, or the heading, a space and the version
     * display text for any other product.
     */
    override fun getDefaultState(env: EnvUtils): String {
        val id = FileUtils.normalizeKey(findInstalledVersion(env))
        val raw = env.manifest
        val heading = raw.heading
        return when {
            id.isNotEmpty() -> id
            env.productName == strings6[40] -> heading
            else -> heading + " " + raw.versionInfo.displayText
        }
    }

    /**
     * The state file path is directory/<id><fixed suffix>, returned as an absolute path.
     */
    override fun buildPath(env: EnvUtils, id: String): String =
        FileUtils.resolveChild(directory, id + strings6[27]).absolutePath

    /**
     * Does nothing except on a Mac with one of two accepted package types. It needs exactly one
     * matching app bundle under the install path, and any other count is reported through
     * ErrorUtils.throwWrapped.
     */
    private fun installFromArchive(env: EnvUtils) {
        if (!PlatformInfo.isMac) {
            W8.i.a(strings6[51])
            return
        }
        val coderId = env.manifest.config.packageType
        if (coderId != strings6[45] && env.manifest.config.packageType != strings6[55]) {
            W8.i.a(strings6[30])
            return
        }
        val sourcePath = env.installPath
        val entries = File(sourcePath).listFiles(DirectorySuffixFilter) ?: emptyArray()
        if (entries.size != 1) {
            W8.i.a(strings6[24] + entries.joinToString(strings6[32]) + strings6[48] + sourcePath)
            ErrorUtils.throwWrapped(strings6[10] + sourcePath)
        }
        val appBundle = entries[0]
        if (!directory.exists() && !directory.mkdirs()) {
            ErrorUtils.throwWrapped(strings6[25] + directory)
        }
        // This path is deleted if it exists and is then passed to the last helper call.
        val configuration = persistState(env)
        W8.i.a(strings6[18] + appBundle)
        W8.i.a(strings6[4] + configuration)
        val workspace = createTempDir()
        val target2 = FileUtils.resolveChild(File(workspace.path), strings6[21])
        val normalized = FileUtils.normalizeKey(findInstalledVersion(env))
        // An empty normalized version falls back to the manifest app name for the displayed
        // heading.
        val heading = if (normalized.length == 0) env.manifest.appName else normalized
        val appsRoot = AppPaths.rootDir
        val deployPath = FileUtils.resolveChild(FileUtils.resolveChild(appsRoot, strings6[46]), strings6[16])
        if (!deployPath.isDirectory()) {
            ErrorUtils.throwWrapped(strings6[26] + deployPath.absolutePath)
        }
        val updateMessage = strings6[35] + heading + strings6[52]
        try {
            // A failure in the first helper is re-reported with the update message and the cause.
            ElevatedRunner.launchWithTimeout(
                File(strings6[19]),
                listOf(strings6[37], deployPath.absolutePath, target2.absolutePath)
            )
        } catch (t: Throwable) {
            ErrorUtils.throwWrapped(updateMessage + strings6[39] + t.message, t)
        }
        // This helper call has no catch, so any exception from it reaches the caller unchanged.
        ElevatedRunner.launchWithTimeout(
            File(strings6[50]),
            listOf(strings6[29], target2.toString() + strings6[0])
        )
        FileUtils.resolveChild(target2, strings6[38]).mkdirs()
        val card = ArchiveHolder.configEditor.readPathPair(appBundle)
        val target3 = FileUtils.resolveChild(target2, strings6[13])
        // Any icon already at target3 is removed before the copy. A missing source icon or a
        // failed copy only logs a warning, and the install goes on.
        if (target3.exists()) {
            target3.delete()
        }
        val srcIcon = File(card.iconFilePath)
        if (!srcIcon.isFile) {
            W8.i.d(strings6[7] + card.iconFilePath)
        } else {
            try {
                srcIcon.copyTo(target3, true)
            } catch (u: Throwable) {
                W8.i.d(strings6[47] + card.iconFilePath + strings6[3] + target3)
            }
        }
        // The bundle identifier is a fixed prefix followed by the app name with every regex match
        // removed.
        val bundle = strings6[31] + Regex(strings6[11]).replace(env.manifest.appName, "")
        val entry = AppBundleInfo(heading, bundle, env.manifest.name, File(card.targetLocation).canonicalPath, strings6[1])
        W8.i.b(strings6[9] + entry.targetLocation + strings6[54] + entry.iconFilePath)
        ArchiveHolder.configEditor.writeConfig(target2, entry)
        // A leftover configuration file that cannot be deleted is logged but does not stop the
        // final helper run.
        if (File(configuration).exists() && !tryExecute(File(configuration))) {
            W8.i.d(strings6[53] + configuration)
        }
        val installerMsg = strings6[34] + configuration + strings6[12] + appBundle
        try {
            ElevatedRunner.launchWithTimeout(File(strings6[20]), listOf(target2.canonicalPath, configuration))
        } catch (e: Throwable) {
            ErrorUtils.throwWrapped(installerMsg + strings6[39] + e.message, e)
        }
    }

    private fun uninstallFile(env: EnvUtils) {
        // A state file that exists but cannot be deleted is reported as an error, while a missing
        // file is skipped silently.
        val file = File(loadState(env))
        W8.i.a(strings6[6] + file)
        if (file.exists() && !tryExecute(file)) {
            ErrorUtils.throwWrapped(strings6[15] + file + strings6[14])
        }
    }

    companion object {
        // Decodes the class's string table from two length-prefixed segments.
        private val strings6: Array<String> = run {
            val table = arrayOfNulls<String>(56)
            var count = 0
            var encoded = ""
            var len = encoded.length
            var shift = 24
            var flush = -1
            var key = 116
            var second = false

            // Each record is read for the current length, then the character right after it gives
            // the next record's length. When a segment runs out, the loop switches once to the
            // second segment with its own key and first length. The 56-slot table must match the
            // total record count.
            while (true) {
                flush++
                val limit = encoded.substring(flush, flush + shift)
                table[count++] = decodeString(key, unmaskShort(limit))
                flush += shift
                if (flush < len) {
                    shift = encoded[flush].code
                    continue
                }
                if (second) {
                    break
                }
                encoded = ""
                len = encoded.length
                shift = 6
                flush = -1
                key = 99
                second = true
            }

            table.requireNoNulls()
        }

        /**
         * Returns File.delete's result, which is true only when the file was actually removed.
         */
        fun tryExecute(file: File): Boolean {
            return file.delete()
        }

        private fun unmaskShort(limit: String): CharArray {
            val grid: CharArray = limit.toCharArray()
            // Only a one-character record gets this extra XOR with 0x31, and longer records pass
            // through unchanged.
            if (grid.size < 2) {
                grid[0] = (grid[0].code xor 0x31).toChar()
            }
            return grid
        }

        private fun decodeString(acc: Int, grid: CharArray): String {
            val n = grid.size

            // Each character is XORed with the key XOR a mask chosen by position mod 7. For
            // example, index 8 gives 8 % 7 = 1 and so uses mask 115.
            for (j in 0 until n) {
                val ch = grid[j]
                val mask =
                    when (j % 7) {
                        0 -> 88
                        1 -> 115
                        2 -> 72
                        3 -> 117
                        4 -> 108
                        5 -> 53
                        else -> 49
                    }

                grid[j] = (ch.code xor (acc xor mask)).toChar()
            }

            return String(grid).intern()
        }
    }
}
