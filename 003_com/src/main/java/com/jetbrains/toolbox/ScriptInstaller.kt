/*
 * Keeps one generated launcher script per installed app in step with the app's lifecycle: start,
 * update and repair rewrite it, uninstall removes it, and stop does nothing. Each write first
 * removes the script named by the previous write's record. It then serializes the app and builds
 * the destination from the stored base directory and the resolver's file name. It saves that
 * destination in a per-app marker file from the shared locator, then writes the script. The marker
 * is how a later write or uninstall finds the old script, and one lock keeps writes and removals
 * on an instance from overlapping.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

class ScriptInstaller(
    private val config: SettingsStore,
    private val locationProvider: ItemPathResolver,
    private val verifier: Validator
) : ActionHandlerBase() {
    /**
     * Held by both writeScripts and removeStale, so reading, deleting and rewriting the marker and
     * the script do not interleave within this instance.
     */
    private var lock: ReentrantLock = ReentrantLock()

    override fun getId(): String {
        return strings[5]
    }

    override fun onStart(result: InstalledApp) {
        writeScripts(result)
    }

    override fun onUpdate(result: InstalledApp, other: InstalledApp) {
        writeScripts(result)
    }

    override fun onStop(result: InstalledApp) {}

    override fun onUninstall(result: InstalledApp) {
        removeStale(result)
    }

    override fun onRepair(result: InstalledApp) {
        writeScripts(result)
    }

    /**
     * A missing product throws through CompositeThrower. A failure to serialize or to resolve a
     * destination is only logged and ends the call without writing.
     */
    fun writeScripts(result: InstalledApp) {
        lock.lock()
        try {
            if (result.getSettings().getProduct() == null) {
                CompositeThrower.throwAggregate(strings[15])
            }

            // The previous script and its marker are deleted before anything else, so if
            // serialization fails or no destination resolves, nothing stays recorded for this app.
            readAndDeleteTemp(result)
            val destination = resolveTargetPath(result)
            val hash = fileLocator.locate(result)

            val script: String
            try {
                script = Serializer.serialize(result)
            } catch (e: Throwable) {
                W7.i.d(e, strings[3])
                return

            }

            if (destination == null) {
                W7.i.a(strings[4])
                return
            }

            // The verifier result only adds a log line; it does not change what is written.
            val isNewInstall = verifier.isValid(result)
            if (isNewInstall) W7.i.b(strings[19] + result.describe() + strings[16])

            hash.parentFile.mkdirs()
            // The marker stores the destination path, which readAndDeleteTemp reads back on the
            // next write or uninstall.
            hash.writeText(destination)

            val scriptFile = File(destination)
            scriptFile.parentFile.mkdirs()
            scriptFile.writeText(script, PlatformInfo.getCharset())

            // Off Windows the script becomes readable and executable by everyone but writable only
            // by its owner.
            if (!PlatformInfo.isWindows()) {
                scriptFile.setReadable(true, false)
                scriptFile.setWritable(true, true)
                scriptFile.setExecutable(true, false)
            }
            W7.i.a(strings[7] + scriptFile)
        } finally {
            lock.unlock()
        }
    }

    /**
     * readAndDeleteTemp already deletes the recorded script; the extra delete covers a resolved
     * path that differs from the recorded one. For example, with no marker the old path is empty
     * and the resolved path is /opt/bin/app, so /opt/bin/app is deleted as well. Unlike
     * writeScripts, a missing product just returns.
     */
    fun removeStale(result: InstalledApp) {
        lock.lock()
        try {
            if (result.getSettings().getProduct() == null) return

            val oldPath = readAndDeleteTemp(result)
            val newPath = resolveTargetPath(result)

            if (newPath != null) {
                if (oldPath != newPath) {
                    File(newPath).delete()
                    W7.i.a(strings[9] + newPath)
                }
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Joins the stored base directory and the resolver's file name with the platform separator,
     * e.g. /opt/bin and app give /opt/bin/app. It logs and returns null when either part is
     * missing or the name fails FileUtils2.isValidName.
     */
    private fun resolveTargetPath(result: InstalledApp): String? {
        val basePath = config.getStoredString()
        if (basePath == null) {
            W7.i.a(strings[13])
            return null
        }
        val fileName = locationProvider.resolvePath(result)
        if (fileName == null) {
            W7.i.a(strings[14] + result.describe() + strings[6])
            return null
        }
        if (!FileUtils2.isValidName(fileName)) {
            W7.i.a(strings[11] + fileName + strings[18])
            return null
        }
        return basePath + File.separator + fileName
    }

    /**
     * Reads the marker only when it exists and is under 1024 bytes, and deletes the file it names.
     * It then deletes the marker in every case and returns the recorded path, or an empty string
     * when nothing was read.
     */
    private fun readAndDeleteTemp(result: InstalledApp): String {
        var oldPath = ""
        val hash = fileLocator.locate(result)
        if (hash.exists() && hash.length() < 1024) {
            oldPath = hash.readText()
            File(oldPath).delete()
            W7.i.a(strings[12] + oldPath)
        }
        hash.delete()
        return oldPath
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Shared by all instances; maps an app to its marker file.
         */
        val fileLocator = SpecLocator(null)

        // Decodes the obfuscated string table; every entry after the first is prefixed by its length
        private fun decodeStrings(): Array<String> {
            val table = Array(20) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 4
            var offset = -1
            var key = 23
            var lastBlock = false
            while (true) {
                offset++
                table[index++] = decode(key, mask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastBlock) return table
                data = ""
                length = data.length
                chunkLength = 14
                offset = -1
                key = 110
                lastBlock = true
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x50).toChar()
            return chars
        }

        /**
         * XORs each character with the key combined with a salt that repeats every seven
         * positions, then interns the result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 55
                    1 -> 122
                    2 -> 38
                    3 -> 14
                    4 -> 25
                    5 -> 73
                    else -> 80
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
