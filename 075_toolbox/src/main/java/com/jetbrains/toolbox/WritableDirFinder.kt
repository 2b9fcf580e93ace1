/*
 * Finds a writable directory whose path is listed in a separator-split path list, which defaults
 * to an environment variable or else to empty. On Linux it tries two locations under the home
 * directory in order. On macOS it tries one fixed path, and on other systems it tries nothing. The
 * result is computed once, during construction. The companion object decodes the string table when
 * it is initialized.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * The default is read at construction. If the variable is unset, the list is empty and no
 * non-empty candidate can match.
 */
class WritableDirFinder(private val inputPath: String = System.getenv(stringTable[0]) ?: "") {

    val resolvedPath: String? = resolveCandidate()

    private fun resolveCandidate(): String? {
        val candidate = when {
            Settings2.isLinux() -> searchHomeDirectory()
            Settings2.isMac() -> findFixedDirectory()
            else -> null
        }
        // The candidate must equal a list entry exactly. Paths are not normalized, so a trailing
        // slash in the list prevents a match.
        return candidate?.takeIf { containsEntry(it) }
    }

    private fun searchHomeDirectory(): String? {
        AppPaths.run {
            val primary = homeDir.resolveChild(stringTable[5])
            // The canonical path is returned, so the match against the list uses the resolved
            // form.
            if (isWritableDirectory(primary)) return primary.canonicalPath

            // The secondary location is checked only when the primary one is missing or not
            // writable.
            val secondary = homeDir.resolveChild(stringTable[4]).resolveChild(stringTable[1])
            if (isWritableDirectory(secondary)) return secondary.canonicalPath
        }
        return null
    }

    private fun findFixedDirectory(): String? {
        val target = stringTable[3]
        // Returns the table string itself, not a canonical path.
        return if (isWritableDirectory(File(target))) target else null
    }

    private fun isWritableDirectory(dir: File): Boolean = dir.isDirectory && dir.canWrite()

    private fun containsEntry(entry: String): Boolean =
        inputPath.split(if (Settings2.isWindows()) ';' else ':').contains(entry)

    companion object {
        private val stringTable: Array<String> = decodeTable()

        // Each segment holds encoded chunks; every chunk after the first is preceded by its length.
        private fun decodeTable(): Array<String> {
            // Count carries over between segments, so the second segment's strings follow the
            // first's in the six slots.
            val table = arrayOfNulls<String>(6)
            var count = 0
            for ((data, key, firstLength) in listOf(Triple("", 80, 4), Triple("", 75, 6))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    table[count++] = decode(key, prepare(data.substring(offset, offset + length)))
                    offset += length
                    if (offset >= data.length) break
                    // Each later chunk's length is the code of the single character before it;
                    // offset then skips that character.
                    length = data[offset].toInt()
                    offset++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-character chunk gets this extra XOR before decode.
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x32).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions. With key 80 at index 0, each character is
                // XORed with 80 xor 15 = 95, and index 7 reuses the same mask.
                val mask = when (index % 7) {
                    0 -> 15
                    1 -> 61
                    2 -> 79
                    3 -> 96
                    4 -> 16
                    5 -> 80
                    else -> 50
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            // The array is changed in place. Interning makes equal decoded strings share one
            // instance.
            return String(chars).intern()
        }
    }
}
