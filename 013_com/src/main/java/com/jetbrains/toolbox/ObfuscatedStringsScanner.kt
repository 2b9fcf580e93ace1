/*
 * Walks directory trees and registers matching entries, using a string table that the companion
 * object decodes once when it initializes. The table is built by cutting two packed sequences into
 * chunks, where each chunk after the first is preceded by its length, and XOR-ing every character.
 * scan starts from one fixed root and one root under the home directory, and scanDirectory
 * recurses until a name passes the check against strings[2].
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.text.Za
import org.tinylog.Za.ZVk

class ObfuscatedStringsScanner : PluginLoader() {

    private companion object {
        // Decoded at class load from two packed sequences of length-prefixed chunks
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Both sequences share these eight slots, and the final cast assumes that every slot
            // was filled.
            val decoded = arrayOfNulls<String>(8)
            var len = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\u0007'.toInt()
            var pos = -1
            var seed = 61
            var secondPart = false
            while (true) {
                // With a first length of 7, the first chunk is indices 0 to 6, index 7 holds the
                // next length, and the next chunk starts at index 8.
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                decoded[len++] = decodeString(seed, scrambleChars(chunk))
                pos += chunkLength
                if (pos < dataLength) {
                    chunkLength = data[pos].toInt()
                    continue
                }
                // The first sequence's end switches to the second sequence with its own first
                // length and seed; the second sequence's end stops the loop.
                if (secondPart) break
                data = ""
                dataLength = data.length
                chunkLength = ','.toInt()
                pos = -1
                seed = 8
                secondPart = true
            }
            decoded as Array<String>
        }

        private fun scrambleChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x4b).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, input: CharArray): String {
            for (i in input.indices) {
                val mask: Int = when (i % 7) {
                    0 -> 97
                    1 -> 98
                    2 -> 25
                    3 -> 90
                    4 -> 41
                    5 -> 124
                    else -> 75
                }
                // The mask cycles every seven positions, so index 8 uses 98 (8 % 7 = 1), XOR-ed
                // with the seed.
                input[i] = (input[i].toInt() xor (seed xor mask)).toChar()
            }
            return String(input).intern()
        }
    }

    override fun scan() {
        ZVk.Zd(strings[3])
        scanDirectory(File(strings[7]))
        scanDirectory(childFile(ToolboxPaths.homeDirectory(), strings[5]))
    }

    private fun scanDirectory(directory: File) {
        directory.listFiles(DirectoryFilter.directoryFilter).map { it.name }.forEach {
            // Names that fail the check are searched as subdirectories, and names that pass are
            // offered to accepts.
            if (!it.Za(strings[2])) {
                scanDirectory(File(directory.absolutePath, it))
            } else {
                if (accepts(it)) {
                    // The canonical path has symbolic links and dot segments resolved.
                    register(File(directory, it).canonicalPath)
                }
            }
        }
    }

}
