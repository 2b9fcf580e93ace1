/*
 * Applied to a ConfigFile, this rewrites directory-based properties from one base directory. A
 * blank directory removes four keys; otherwise four other keys each get the resolved path of the
 * directory joined with a suffix. Key names and suffixes are entries of a string table that the
 * companion's init builds once, chunk by chunk, by XOR-decoding each chunk with a per-segment key
 * and a seven-step mask cycle.
 */
package com.jetbrains.toolbox

import java.io.File

internal class DirectoryPathsWriter constructor(private val dir: String?) : (ConfigFile) -> Unit {

    override fun invoke(config: ConfigFile) {
        val flowTable = ConfigBase.stringTable()
        // A null directory becomes an empty string before trimming.
        val rawDir: String = dir ?: ""
        val trimmedDir: String = rawDir.trim().b("")
        if (trimmedDir.isEmpty()) {
            // The removed keys use entries 2, 12, 1 and 10, which differ from the entries 4, 8, 7
            // and 3 set below.
            config.removeProperty(strings[2])
            config.removeProperty(strings[12])
            config.removeProperty(strings[1])
            config.removeProperty(strings[10])
            // Whether to stop here depends on the table returned above
            if (flowTable == null) {
                return
            }
        }

        // The suffix is concatenated to the directory string rather than passed as a child File,
        // so any separator has to come from the suffix entry itself.
        config.setProperty(strings[4], PathHelper.resolvePath(File(trimmedDir + strings[11])))
        config.setProperty(strings[8], PathHelper.resolvePath(File(trimmedDir + strings[13])))
        config.setProperty(strings[7], PathHelper.resolvePath(File(trimmedDir + strings[0])))
        config.setProperty(strings[3], PathHelper.resolvePath(File(trimmedDir + strings[6])))
    }

    companion object {
        /**
         * Holds the decoded key names and suffixes that invoke indexes, sized for 14 entries.
         */
        private val strings: Array<String>

        init {
            // The table is stored as two encoded segments with different keys;
            // each segment is split into chunks, each chunk's length stored after it
            val decoded = Array(14) { "" }
            var count = 0
            var encoded = ""
            var chunkLength = 15
            var key = 111
            var position = -1
            var inSecondSegment = false
            while (true) {
                // Position starts at -1 so the first increment lands on 0; after a 15-char chunk,
                // position becomes 15, which holds the next length, and the next increment moves
                // to 16, where the next chunk starts.
                position++
                decoded[count++] = decodeString(key, decodeChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                // The char code at position gives the next chunk's length; for example, code 9
                // means the following nine characters form the next entry.
                if (position < encoded.length) {
                    chunkLength = encoded[position].code
                    continue
                }
                // Running out of the first segment resets the state for the second segment, with
                // its own starting length and key; running out a second time ends the loop.
                if (inSecondSegment) {
                    break
                }
                encoded = ""
                chunkLength = 16
                key = 82
                position = -1
                inSecondSegment = true
            }
            strings = decoded
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            // Only single-character chunks get an extra XOR before the shared decoding; longer
            // chunks pass through unchanged.
            return if (chars.size < 2) {
                chars[0] = (chars[0].code xor 125).toChar()
                chars
            } else {
                chars
            }
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0

            while (true) {
                if (length <= index) {
                    // Interning makes equal decoded strings share one instance.
                    return String(chars).intern()
                }

                // The constant depends on index mod 7, so the mask pattern repeats every seven
                // characters; for example, index 8 uses the same value as index 1.
                val mask = key xor when (index % 7) {
                    0 -> 82
                    1 -> 125
                    2 -> 100
                    3 -> 108
                    4 -> 45
                    5 -> 39
                    else -> 125
                }
                chars[index] = (chars[index].code xor mask).toChar()
                ++index
            }
        }

    }

}
