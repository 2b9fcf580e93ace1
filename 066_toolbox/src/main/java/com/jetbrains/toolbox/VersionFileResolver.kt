/*
 * Picks the first of three candidate files that exists, then extracts a version and a build from
 * it using the regex pair tied to that path. It returns the two values as a KeyValue. If reading
 * or matching a file throws, the next candidate is tried, and if none succeeds it returns
 * KeyValue.Companion.empty(). The string pool is decoded once from two blobs that use different
 * first chunk lengths and keys.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

object VersionFileResolver: () -> KeyValue {
    // Constant pool stored as two blobs of length-prefixed, XOR-masked chunks
    private val strings: Array<String> = run {
        val result = ArrayList<String>(12)
        unpack("", 20, 96, result)
        unpack("", 27, 45, result)
        result.toTypedArray()
    }

    override fun invoke(): KeyValue {
        // Candidate build files, each with a version pattern and a build pattern
        val paths = arrayOf(
            strings[4] to KeyValue(strings[2], strings[10]),

            strings[6] to KeyValue(strings[9], strings[11]),

            strings[1] to KeyValue(strings[0], strings[8])
        )

        for (file in paths) {
            val versionFile = File(file.first)
            if (versionFile.exists()) {
                try {
                    val fileContents = versionFile.readText()

                    // Group 1 of the first match is the version; no match or no group falls back
                    // to strings[5].
                    val parsedVersion = (Regex(file.second.key).find(fileContents))
                        ?.groupValues?.getOrNull(1) ?: strings[5]

                    // A missing build becomes "", so a file with only a version still returns.
                    val parsedBuild = (Regex(file.second.value).find(fileContents)
                    )?.groupValues?.getOrNull(1) ?: ""

                    Logger.info(strings[7] + file.first + strings[3] + parsedVersion + " " + parsedBuild)
                    // Returns on the first readable candidate, so later files are never opened.
                    return KeyValue(parsedVersion, parsedBuild)
                } catch (ignored: Throwable) {
                }
            }
        }

        return KeyValue.Companion.empty()
    }

    private fun unpack(packed: String, firstChunkLength: Int, key: Int, into: MutableList<String>) {
        var chunkLength = firstChunkLength
        var offset = 0
        while (true) {
            into += decode(key, unmask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packed.length) break
            // Chunk lengths after the first come from a prefix char, which the following increment
            // skips.
            chunkLength = packed[offset].code
            offset++
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-char chunk gets an extra xor with 0x1b.
            chars[0] = (chars[0].code xor 0x1b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 114
                1 -> 100
                2 -> 26
                3 -> 105
                4 -> 85
                5 -> 8
                else -> 27
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
