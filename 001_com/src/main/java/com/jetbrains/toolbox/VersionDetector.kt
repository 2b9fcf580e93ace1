/*
 * Reads a version and channel id from the first usable file among three candidate paths. Each path
 * has its own pair of regexes, and all paths and patterns come from the decoded messages. A path
 * is skipped if its file is missing or reading or matching it throws. When cache() returns
 * non-null, only the first path is tried. If no file yields a result, KeyValue.empty() is
 * returned.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal object VersionDetector : () -> KeyValue {
    override operator fun invoke(): KeyValue {
        val overrides = cache()
        val paths = arrayOf(
            messages[0] to KeyValue(messages[9], messages[1]),
            messages[10] to KeyValue(messages[2], messages[5]),
            messages[11] to KeyValue(messages[4], messages[7]),
        )
        // Each KeyValue here holds the version regex as key and the channel regex as value.
        for ((path, patterns) in paths) {
            val file = File(path)
            if (file.exists()) {
                // Any failure reading or matching this file is ignored, and the next path is
                // tried.
                try {
                    val content = file.readText()
                    val versionPattern = patterns.key
                    val channelPattern = patterns.value
                    // Group 1 of the first match is the version, and messages[3] is used when
                    // there is no match or no group.
                    val version = Regex(versionPattern).find(content)?.groupValues?.getOrNull(1) ?: messages[3]
                    // Without a channel match the result still returns, with an empty channel id.
                    val channelId = Regex(channelPattern).find(content)?.groupValues?.getOrNull(1) ?: ""
                    Logger.info("${messages[8]}$path${messages[6]}$version $channelId")
                    return KeyValue(version, channelId)
                } catch (ignored: Throwable) {
                }
            }
            // A non-null cache() result stops after the first path, whether or not that file
            // existed.
            if (overrides != null) break
        }
        return KeyValue.empty()
    }

    // Strings are kept encoded and decoded once when the object is loaded.
    private val messages: Array<String> = run {
        // Twelve slots are filled from two blobs, each with its own first length and key. The
        // second blob starts at the index the first returned.
        val results = arrayOfNulls<String>(12)
        val next = decodeInto(results, 0, "", 15, 24)
        decodeInto(results, next, "", 19, 120)
        @Suppress("UNCHECKED_CAST")
        results as Array<String>
    }

    // Each segment of the blob is preceded by its length; returns the next free index.
    private fun decodeInto(results: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
        var index = start
        var segmentLength = firstLength
        // Starting at -1 makes the first segment begin at 0. For a first length of 15, the segment
        // is [0,15), the next length is read from index 15, and the next segment starts at 16.
        var offset = -1
        while (true) {
            offset++
            results[index++] = decode(key, unmask(blob.substring(offset, offset + segmentLength)))
            offset += segmentLength
            if (offset >= blob.length) return index
            segmentLength = blob[offset].code
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-char segments get this extra xor with 0x33.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x33).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 chars and is combined with key. Each char becomes char xor
            // key xor mask, which is its own inverse.
            val mask = when (i % 7) {
                0 -> 68
                1 -> 22
                2 -> 82
                3 -> 115
                4 -> 30
                5 -> 26
                else -> 51
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
