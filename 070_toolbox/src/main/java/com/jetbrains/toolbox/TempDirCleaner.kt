/*
 * Searches two root directories for entries whose names start with the prefix in table entry 2 and
 * passes each accepted match to the inherited scanDirectory. One root is named by table entry 8,
 * and the other is table entry 3 resolved under ToolboxPaths.instance.homeDir. processDirectory
 * recurses into entries that lack the prefix, while prefixed entries are scanned only when
 * isExcludedApp accepts the name. Strings come from a companion table decoded once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class TempDirCleaner(locals: AppContext) : AppScanner(locals) {
    override fun finishScan() {
        Logger.info(strings.elementAt(0))
        processDirectory(File(strings.elementAt(8)))
        val localAppData = FileUtil.resolveFile(ToolboxPaths.instance.homeDir, strings.elementAt(3))
        processDirectory(localAppData)
    }

    private fun processDirectory(dir: File) {
        // r is read again at every recursion level. When it is non-null, each level stops after
        // its first entry.
        val r = ProtocolMessage.getDescriptors()
        // listFiles returns null when dir cannot be listed, and the empty fallback turns that case
        // into a no-op.
        val files = dir.listFiles(DirectoryFilter) ?: emptyArray()
        for (file in files) {
            if (file.name.startsWith(strings.elementAt(2))) {
                if (isExcludedApp(file.name)) {
                    // The canonical path resolves relative parts and links before the scan.
                    scanDirectory(file.canonicalPath)
                    if (r != null) {
                        // A matched prefixed directory is descended into only when r is non-null.
                        // Otherwise its subtree is left after the scan.
                        processDirectory(file)
                    }
                }
            } else {
                // Unprefixed entries are always descended into, so prefixed entries are found at
                // any depth below the roots.
                processDirectory(file)
            }
            if (r != null)
                break
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded segments of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // There are nine slots, and the unchecked cast below relies on both segments filling
            // all of them.
            val table = arrayOfNulls<String>(9)
            val index = decodeSegment("", 37, 78, table, 0)
            decodeSegment("", 6, 84, table, index)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, unmask(data.substring(position, position + length)))
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks get an extra XOR with 0x2c, and longer chunks are left as
                // they are.
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 79
                    1 -> 123
                    2 -> 83
                    3 -> 120
                    4 -> 42
                    5 -> 107
                    else -> 44
                }
                // The mix value cycles with period 7, so index 7 reuses mix 79 from index 0.
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
