/*
 * Checks whether an install path is still in use before it is removed, and on Windows renames
 * non-portable installs out of the way. Each platform uses its own test: a running instance on
 * macOS, a lock file on Linux, and a list of running process paths on Windows. A detected conflict
 * is logged and raised through throwWrapped. The returned path is what the caller later deletes:
 * either the timestamped rename or the original path.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.a.W8

class PathGuard {
    companion object {
        /**
         * Decoded once per class load with the same scheme as ApplicationInstaller, but with 14
         * entries and different keys and masks.
         */
        private val strings: Array<String> = buildStrings()

        // Unpacks the string table from two packed sections of length-prefixed chunks
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(14)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = ','.code
            var position = -1
            var key = 102
            var secondSection = false
            while (true) {
                position++
                result[index++] = decodeChunk(key, prepareChunk(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = packed[position].code
                    continue
                }
                if (secondSection) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = '\b'.code
                position = -1
                key = 64
                secondSection = true
            }
            return result as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 86
                    1 -> 64
                    2 -> 100
                    3 -> 8
                    4 -> 13
                    5 -> 101
                    else -> 61
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun validateAndBackup(path: String, isPortable: Boolean): String {
        if (com.jetbrains.toolbox.PlatformInfo.platform.isMac) {
            // The raw, canonical and File.path forms of the path are all checked, so a running
            // instance is found whichever form it was started with.
            val canonicalCandidates = filterNonEmpty(path, File(path).canonicalPath, File(path).path)
            val inUse = ProcessHelper.hasRunningInstance(canonicalCandidates)
            if (inUse) {
                W8.i.b(strings[9])
                throwWrapped(strings[2])
            }
        }

        if (com.jetbrains.toolbox.PlatformInfo.platform.isLinux) {
            // Linux uses absolutePath instead of File.path and looks for a matching lock file
            // rather than a live process.
            val candidates = filterNonEmpty(path, File(path).canonicalPath, File(path).absolutePath)
            val locked = ProcessHelper.hasMatchingLockFile(candidates)
            if (locked) {
                W8.i.b(strings[11])
                throwWrapped(strings[5])
            }
        }

        if (com.jetbrains.toolbox.PlatformInfo.platform.isWindows) {
            val running = WindowsShell.listRunningProcessPaths()
            // This is a substring match, so a path such as C:\App also matches a process running
            // from C:\App2\x.exe and blocks the uninstall.
            val isUsed = running.any { it.contains(path) }
            if (isUsed) {
                W8.i.b(strings[11])
                throwWrapped(strings[8])
            }
            if (!isPortable) {
                val timestamp = Instant.now().toEpochMilli()
                // The new name is the original path plus a fixed suffix plus the current epoch
                // milliseconds, so repeated uninstalls of the same path get distinct backup names.
                val target = StringBuilder().append(path).append(strings[12]).append(timestamp).toString()
                try {
                    val src = File(path)
                    val dst = File(target)
                    FileUtils.moveFile(src, dst, false)
                    return target
                } catch (moveError: Throwable) {
                    val message = StringBuilder()
                        .append(strings[1])
                        .append(path)
                        .append(strings[13])
                        .append(target)
                        .append(strings[0])
                        .toString()
                    W8.i.b(message)
                    // A failed rename is logged with the source and target paths and then raised,
                    // so the caller never deletes a half-moved directory.
                    throwWrapped(strings[8])
                }
            }
        }
        // macOS, Linux and Windows portable installs get the original path back unchanged.
        return path
    }

    /**
     * Drops empty strings; when the marker is non-null, the loop stops after the first value, so
     * at most that value is kept.
     */
    private fun filterNonEmpty(vararg values: String): List<String> {
        val out = mutableListOf<String>()
        val marker = InstalledApp.earlyExitMarker()
        for (v in values) {
            if (v.length > 0) out.add(v)
            if (marker != null) break
        }
        return out
    }
}
