/*
 * Walks the directories under two roots and passes matching entries to the inherited
 * scanDirectory. The first root is a fixed path, and the second sits under the user's home.
 * afterScan logs a message from the strings11 table, then calls scanFolder on each root in turn.
 * scanFolder recurses into the subdirectories it lists through DirectoryFilter. The companion
 * builds strings11 once, when the class is first used, by putting each chunk through mask and then
 * decode.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class CacheCleaner(locals: AppContext) : AppScanner(locals) {

    override fun afterScan() {
        Logger.info(strings11[5])

        scanFolder(File(strings11[2]))

        scanFolder(resolveFile(ToolboxPaths.Instance.userHome, strings11[4]))
    }
    /**
     * Scans [dir] recursively and registers the matching entries it finds.
     */
    private fun scanFolder(dir: File) {
        val ss = SerializableBase.decodedStrings()
        // listFiles gives null for a path that is not a readable directory, and the fallback turns
        // that into an empty array, so the loop does nothing.
        val files = dir.listFiles(DirectoryFilter) ?: emptyArray()
        for (file in files) {
            // A name that passes the b check against strings11[7] is registered only when
            // isExcludedApp also holds. Any other entry is recursed into directly.
            if (file.name.b(strings11[7])) {
                if (file.name.isExcludedApp()) {
                    scanDirectory(file.canonicalPath)

                    // A matched entry is also recursed into only when decodedStrings returned
                    // non-null. In that same case the loop below stops after the first entry.
                    if (ss != null) {
                        scanFolder(file)
                    }
                }
            } else {
                scanFolder(file)
            }

            if (ss != null) break
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings11: Array<String> = run {
            val table = arrayOfNulls<String>(9)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 6
            var position = -1
            outer@ while (true) {
                var key = 27
                position++
                var chunk = source.substring(position, position + chunkLength)
                var mode = -1
                while (true) {
                    val decoded = decode(key, mask(chunk))
                    if (mode == 0) {
                        table[index++] = decoded
                        position += chunkLength
                        if (position < length) {
                            chunkLength = source[position].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[index++] = decoded
                        position += chunkLength
                        if (position < length) {
                            chunkLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = 4
                        position = -1
                    }
                    key = 63
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    mode = 0
                }
            }
            table as Array<String>
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a chunk of one character gets this extra XOR with 0x40. A longer chunk is
                // returned unchanged.
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                // The salt repeats every 7 indices, so index 8 uses 113, the same as index 1. Each
                // char is XORed with key XOR salt.
                val salt = when (idx % 7) {
                    0 -> 118
                    1 -> 113
                    2 -> 44
                    3 -> 85
                    4 -> 112
                    5 -> 75
                    else -> 64
                }
                chars[idx] = (chars[idx].code xor (key xor salt)).toChar()
            }
            // intern hands back the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
