/*
 * Creates Installation values in two ways. One wraps an existing ItemId and keeps it only if it
 * passes the completeness check. The other copies a config, records two paths, a value, a sources
 * flag and an optional extra in it, and wraps the result. Both public builders forward their
 * arguments to one private build step. A string table decoded once in the companion object
 * supplies every key and file name used by build and by the two file resolvers.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class CandidateFactory private constructor() {
    /**
     * Each read calls Installation.getComparator() again instead of caching the value.
     */
    val comparator: Comparator<Installation>
        get() = Installation.getComparator()

    fun createIfValid(itemId: ItemId): Installation? {
        val installation = Installation(itemId)
        // An incomplete item yields null, so callers must check the result before using it.
        return if (installation.isComplete)
            installation
        else
            null
    }

    fun createWithSources(config: fR, path: String, value: String, extra: String?): Installation {
        // The single path is forwarded as both paths, and sources are enabled.
        return build(config, path, path, value, extra, true)
    }

    fun createStrict(config: fR, path: String, secondPath: String, value: String): Installation {
        return build(config, path, secondPath, value, null, false)
    }

    fun resolveFile(dir: String): File {
        return File(dir, decodedStrings[2] as String)
    }

    fun resolveFileIn(file: File): File {
        return File(file, decodedStrings[1] as String)
    }

    private fun build(
        config: fR,
        firstPath: String,
        secondPath: String,
        value: String,
        extra: String?,
        withSources: Boolean
    ): Installation {
        val node = config.toMutableObject()
        val firstFile = File(firstPath)
        // An existing file contributes its File.path form. A missing one keeps the caller's string
        // unchanged, so an absent path is still recorded.
        node.a(decodedStrings[5] as String, if (firstFile.exists()) firstFile.path else firstPath)
        val secondFile = File(secondPath)
        node.a(decodedStrings[15] as String, if (secondFile.exists()) secondFile.path else secondPath)
        node.a(decodedStrings[4] as String, value)
        node.a(decodedStrings[10] as String, withSources)
        // Entry 13 is passed only when extra is non-null, and createStrict never supplies one.
        if (extra != null) {
            node.a(decodedStrings[13] as String, extra)
        }
        return Installation(ItemId(node))
    }

    companion object {
        // Decodes the string table in two passes, each with its own source and key.
        private val decodedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u0007'
            var pos = -1
            var key = 43
            var secondPart = false
            // The text is read as chunks, each preceded by a char that gives its length. With the
            // first length 7, the first chunk spans 0 to 6 and the char at 7 sets the next length.
            // pos++ then starts the next chunk at 8. When the first source runs out, a second pass
            // restarts with length 15 and key 123, and its entries are appended after the first
            // pass's.
            while (true) {
                pos++
                strings[count++] = decode(key, toCharArray(encoded.substring(pos, pos + chunkLength.code)))
                pos += chunkLength.code
                if (pos < length) {
                    chunkLength = encoded[pos]
                } else if (!secondPart) {
                    encoded = ""
                    length = "".length
                    chunkLength = '\u000f'
                    pos = -1
                    key = 123
                    secondPart = true
                } else {
                    break
                }
            }
            strings
        }

        private fun toCharArray(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (length > index) {
                val ci = index % 7
                chars[index] = (chars[index].code xor (key xor if (ci == 0) 114
                else if (ci == 1) 94
                else if (ci == 2) 14
                else if (ci == 3) 24
                else if (ci == 4) 103
                else if (ci == 5) 35
                        else 75)).toChar()
                ++index
            }
            return String(chars).intern()
        }
    }
}
