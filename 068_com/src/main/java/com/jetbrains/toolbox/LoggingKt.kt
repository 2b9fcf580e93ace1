/*
 * Deletes stale files from a folder and works out the logs directory, taking every file name and
 * message from string tables that are XOR-decoded when the file class loads. Single-file deletions
 * swallow their failures, and any other failure while cleaning up is logged as a warning rather
 * than thrown.
 */
@file:JvmName("LoggingKt")

package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.time.Instant
import org.tinylog.kotlin.Logger

// String table, decoded from two encoded blocks when the file class is loaded
private val decodedStrings: Array<String> = run {
    // There are sixteen slots across both blocks, and the loop fills one slot per chunk.
    val result = arrayOfNulls<String>(16)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 6
    var key = 96
    var secondBlock = false
    var pos = -1
    while (true) {
        pos++
        result[count++] = decodeString(key, decodeChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
            // The char after each chunk gives the next chunk's length as its code, and the pos++
            // at the top of the loop skips over it.
            chunkLength = data[pos].code
            continue
        }
        // When the first block runs out, the loop restarts on the second block with its own first
        // length and key; running out again ends it.
        if (secondBlock) break
        data = ""
        length = data.length
        chunkLength = 7
        key = 118
        pos = -1
        secondBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

/**
 * When OS.isMac holds, the path is four table entries under the home directory; otherwise it is
 * one entry under the app-local data location.
 */
val logsDirectory: File = if (OS.isMac) {
    StandardPaths.home / decodedStrings[14] / decodedStrings[2] / decodedStrings[5] / decodedStrings[15]
} else {
    StandardPaths.appLocalDataLocationFile / decodedStrings[1]
}

fun cleanupLogsFolder(dir: File) {
    // Removes the two files whose names embed this process's id, ignoring any failure.
    runCatching {
        (dir / (decodedStrings[11] + ProcessHandle.current().pid() + decodedStrings[0])).delete()
        (dir / (decodedStrings[9] + ProcessHandle.current().pid() + decodedStrings[13])).delete()
    }
    // Any walked path that starts with this canonical path is skipped, including paths beneath it.
    val toolboxLog = (logsDirectory / decodedStrings[3]).canonicalPath
    try {
        val allLogFiles = dir.walkBottomUp()
            .filterNot { it.canonicalPath.startsWith(toolboxLog) }
            .map { it to runCatching { Instant.ofEpochMilli(it.lastModified()) }.getOrElse { Instant.now() } }
        // allLogFiles is a lazy sequence, so each pass below walks the tree and reads timestamps
        // again.
        allLogFiles
            .filter { it.first.name.endsWith(NameSuffixStrings.strings[1]) }
            .sortedByDescending { it.second }
            .drop(2)
            .forEach {
                Logger.info(decodedStrings[12] + it.first + decodedStrings[10])
                runCatching { it.first.delete() }
            }
        allLogFiles
            .filter { Duration.between(it.second, Instant.now()) > Duration.ofDays(14) }
            .forEach {
                Logger.info(decodedStrings[4] + it.first + decodedStrings[6])
                runCatching { it.first.delete() }
            }
    } catch (ex: Throwable) {
        Logger.warn(ex, decodedStrings[8] + ex.message)
    }
}

private fun decodeChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        // A one-char chunk gets an extra XOR with 0x33 before the shared pass.
        chars[0] = (chars[0].code xor 0x33).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every seven chars and is XORed with the key; with key 96, index 8 gets
        // mask 32, so that char is XORed with 64.
        val mask = when (index % 7) {
            0 -> 43
            1 -> 32
            2 -> 47
            3 -> 21
            4 -> 105
            5 -> 111
            else -> 51
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

// String table used by the log name suffix filter
private object NameSuffixStrings {
    /**
     * Unlike the top-level table, this uses one block and the fixed key 116.
     */
    val strings: Array<String> = run {
        val result = arrayOfNulls<String>(3)
        var count = 0
        val data = ""
        val length = data.length
        var chunkLength = 13
        var pos = -1
        while (true) {
            pos++
            result[count++] = decodeSuffixString(116, decodeSuffixChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= length) break
            chunkLength = data[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    /**
     * Works like decodeChars, but uses 0x52 and a different seven-value mask.
     */
    private fun decodeSuffixChars(encoded: String): CharArray {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    private fun decodeSuffixString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 42
                1 -> 31
                2 -> 57
                3 -> 111
                4 -> 23
                5 -> 104
                else -> 82
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
