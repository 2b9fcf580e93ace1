/*
 * Writes a launch script for an installed app into the storage directory and keeps a small
 * tracking file holding the path of the last script written, so a later call can find and remove
 * it. Prepare, migrate and cancel all go through saveFile, finish goes through deleteOldFile, and
 * remove does nothing. Both public methods run under one per-instance lock and begin with
 * readAndDeleteStaging, which clears the previous script and its tracker before any new path is
 * worked out.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W8

class LockedFileStore(private val storage: com.jetbrains.toolbox.AppContext, private val pathResolver: com.jetbrains.toolbox.NameBuilder, private val nameProvider: com.jetbrains.toolbox.ConflictFinder) : BaseInstaller() {

    /**
     * Per-instance lock; the tracking file comes from the companion's shared fileLocator, so two
     * instances are not serialised against each other.
     */
    private val lock = ReentrantLock()

    override fun getName(): String {
        return STRINGS[4]
    }

    override fun onPrepare(item: InstalledApp) {
        saveFile(item)
    }

    override fun onMigrate(old: InstalledApp, new: InstalledApp) {
        // Only the old app is saved here; the new app is not used.
        saveFile(old)
    }

    override fun onRemove(item: InstalledApp) {
        // nothing to clean up here
    }

    override fun onFinish(item: InstalledApp) {
        deleteOldFile(item)
    }

    override fun onCancel(item: InstalledApp) {
        saveFile(item)
    }

    fun saveFile(item: InstalledApp) {
        // The old script and tracker are removed before any check can return early, so a failed
        // launch command or a null path leaves neither behind.
        lock.withLock {
            val actualIcon = item.manifest.icon
            if (actualIcon == null) {
                handleError(STRINGS[13])
            }

            readAndDeleteStaging(item)
            val fileName = resolveTargetPath(item)
            // This is the same tracker file readAndDeleteStaging just deleted; it is written again
            // further down.
            val trackingFile = fileLocator.locateFile(item)

            val launchScript = try {
                LaunchCommandFactory.buildLaunchCommand(item)
            } catch (e: Throwable) {
                W8.i.d(e, STRINGS[16])
                return
            }
            if (fileName == null) {
                W8.i.a(STRINGS[17])
                return
            }

            // A duplicate only produces a log line; the save still goes ahead.
            if (nameProvider.isDuplicate(item)) {
                W8.i.b(STRINGS[9] + (item.describe() + STRINGS[0]) )
            }

            trackingFile.parentFile.mkdirs()
            // The tracker holds the plain script path, which readAndDeleteStaging reads back on
            // the next save or finish.
            trackingFile.writeText(fileName)

            // save the launch command into the file
            val launchTarget = File(fileName)
            launchTarget.parentFile.mkdirs()
            launchTarget.writeText(launchScript, PlatformInfo.getDefaultCharset())

            // readable and executable for everyone, writable by the owner only
            if (!PlatformInfo.isWindows()) {
                launchTarget.setReadable(true, false)
                launchTarget.setWritable(true, true)
                launchTarget.setExecutable(true, false)
            }

            W8.i.a(STRINGS[12] + launchTarget)
        }
    }

    /**
     * Clears the tracker and the script it named, then also deletes the file at the freshly
     * resolved path when that differs. For example, if the tracker held /s/a and the name now
     * resolves to /s/b, both files are removed. When the paths match, the file is already gone.
     */
    fun deleteOldFile(item: InstalledApp) {
        lock.withLock {
            // With no icon the method returns before touching the tracker, so the tracker file is
            // kept.
            if (item.manifest.icon == null) {
                return
            }

            val oldPath = readAndDeleteStaging(item)
            val newPath = resolveTargetPath(item)
            if (newPath == null || oldPath == newPath) return

            File(newPath).delete()
            W8.i.a(STRINGS[6] + newPath)
        }
    }

    /**
     * Builds the target script path inside the storage directory from the
     * resolved name. Returns null when either is unavailable or the name
     * is not valid.
     */
    private fun resolveTargetPath(item: InstalledApp): String? {
        // storage.lastId serves as the directory; when it is null, no path can be built.
        val appDir = storage.lastId
        if (appDir == null) {
            W8.i.a(STRINGS[15])
            return null
        }

        val name = pathResolver.resolveName(item)
        if (name == null) {
            W8.i.a(STRINGS[2] + item.describe() + STRINGS[14])
            return null
        }
        val validName = name

        if (!FileUtils.isValidName(validName)) {
            W8.i.a(STRINGS[1] + validName + STRINGS[7])
            return null
        }

        // Joined with the platform separator, e.g. directory /opt/s and name run give /opt/s/run.
        return "${appDir}${File.separator}$validName"
    }

    /**
     * Reads the cached script path from the tracking file, then deletes both
     * the cached script and the tracking file itself. Returns the path that
     * was stored in the tracking file, or empty if unavailable.
     */
    private fun readAndDeleteStaging(item: InstalledApp): String {
        // Stays empty when there is no readable tracker. deleteOldFile then compares this empty
        // value with the resolved path.
        var cachedPath = ""
        val tracker = fileLocator.locateFile(item)

        // A tracker of 1024 bytes or more is not read and its script is kept, but the tracker
        // itself is still deleted below.
        if (tracker.exists() && tracker.length() < 1024) {
            cachedPath = tracker.readText()
            File(cachedPath).delete()
            W8.i.a(STRINGS[11] + cachedPath)
        }

        // Runs whether or not the tracker exists; File.delete returns false rather than throwing.
        tracker.delete()
        return cachedPath
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = arrayOfNulls<String>(20).also { table ->
            val next = unpack("", 44, 54, table, 0)
            // The first call returns the next free slot, so the second call fills the table from
            // where the first stopped.
            unpack("", 19, 56, table, next)
        } as Array<String>
        /**
         * Shared by every instance; it locates each app's tracking file.
         */
        val fileLocator: com.jetbrains.toolbox.AppFileLocator = com.jetbrains.toolbox.AppFileLocator()

        // Splits a packed string into length-prefixed chunks and decodes each into the table.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                // After the first chunk, each chunk is preceded by one char whose code gives that
                // chunk's length.
                table[index++] = decode(key, flip(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) return index
                length = packed[pos].code
                pos++
            }
        }

        private fun flip(chunk: String): CharArray {
            // Only a single-char chunk is changed here; longer chunks pass through unchanged.
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 and is XORed with the key before it is applied to
                // each char.
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 127
                    2 -> 65
                    3 -> 34
                    4 -> 62
                    5 -> 97
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
