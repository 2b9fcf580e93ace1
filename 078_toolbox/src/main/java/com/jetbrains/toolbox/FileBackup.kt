/*
 * Decides whether a configuration path may be moved aside, failing through fail with a logged
 * message when a running process still refers to it. macOS and Linux ask ProcessLauncher about
 * several spellings of the path, while Windows scans the running process paths. On Windows, unless
 * standalone is set, the file is renamed to a timestamped sibling and that new path is returned;
 * every other path through the method returns the input unchanged. Log texts come from a table
 * built once when the object initializes, through decodeStrings, unmask and decode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.a.W7

object FileBackup {
    private val strings: Array<String> = decodeStrings()

    /**
     * Drops empty strings so no blank entry reaches ProcessLauncher; when Checks.getState()
     * returns null, the loop stops after the first value.
     */
    private fun filterNonEmpty(vararg values: String): List<String> {
        val state = Checks.getState()
        val result = ArrayList<String>()
        for (value in values) {
            if (value.isNotEmpty()) {
                result.add(value)
            }
            if (state == null) {
                break
            }
        }
        return result
    }

    fun backupFile(confPath: String, standalone: Boolean): String {
        if (CpuIdentifier.instance.isMac()) {
            val canonicalPath = File(confPath).canonicalPath
            val path = File(confPath).path
            // Passes the path as given, canonical and as File.path, so a reference through any of
            // these spellings is matched; duplicates are kept.
            val hasMatchingPath = ProcessLauncher.hasMatchingEntry(
                filterNonEmpty(confPath, canonicalPath, path))
            if (hasMatchingPath) {
                W7.i.b(strings[4])
                fail(strings[11])
            }
        }
        if (CpuIdentifier.instance.isLinux()) {
            val canonicalPath = File(confPath).canonicalPath
            val absolutePath = File(confPath).absolutePath
            // Linux uses absolutePath in place of path and goes through scanDirectoriesFor.
            val hasMatchingPath = ProcessLauncher.scanDirectoriesFor(
                filterNonEmpty(confPath, canonicalPath, absolutePath))
            if (hasMatchingPath) {
                W7.i.b(strings[6])
                fail(strings[13])
            }
        }
        if (CpuIdentifier.instance.isWindows()) {
            val procs = PlatformPaths.instance.getRunningProcessPaths()
            // pathExist is true only when no running process path contains confPath as a
            // substring, so any such process stops the method before the move.
            val pathExist = procs.none { it.contains(confPath) }
            if (!pathExist) {
                W7.i.b(strings[6])
                fail(strings[7])
            }
            if (standalone) {
                return confPath
            }
            // The name is confPath, a separator from the table, then the current epoch
            // milliseconds, so backups made in different milliseconds get distinct names.
            val backupPath = confPath + strings[2] + Instant.now().toEpochMilli()
            try {
                FileCopier.moveFile(File(confPath), File(backupPath), false)
                return backupPath
            } catch (exc: Throwable) {
                W7.i.b(strings[8] + confPath + strings[9] + backupPath + strings[1])
                fail(strings[7])
            }
        }
        return confPath
    }

    // Builds the string table from its encoded form.
    private fun decodeStrings(): Array<String> {
        // Fourteen slots are filled across two passes over encoded data.
        val result = arrayOfNulls<String>(14)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 14
        var key = 95
        var index = -1
        var lastPart = false
        // Each step decodes the chunkLength characters after index, and the character that follows
        // gives the next chunk's length; when the data ends, the first pass switches to new data,
        // key and length, and the second pass leaves the loop.
        while (true) {
            index++
            result[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
            } else if (lastPart) {
                break
            } else {
                data = ""
                length = data.length
                chunkLength = 22
                key = 31
                index = -1
                lastPart = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3e).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key XOR a salt chosen by position modulo 7; for example, key 95
     * at index 0 uses 95 xor 30 = 65.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 30
                1 -> 36
                2 -> 2
                3 -> 102
                4 -> 85
                5 -> 15
                else -> 62
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
