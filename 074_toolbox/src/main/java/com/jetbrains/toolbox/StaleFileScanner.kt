/*
 * Walks directory trees recursively and calls scanPath on entries whose names pass the b check and
 * that isIgnoredApp accepts. It starts at a fixed root and then at a subdirectory of the user's
 * home, in that order. Paths and log text come from a nine-entry string table decoded once through
 * the same segment, unmask and decrypt steps.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.text.b
import org.tinylog.kotlin.Logger

class StaleFileScanner(locals: TaskContext) : BaseTask(locals) {

    override fun execute() {
        Logger.info(strings[7])

        val rootDir = File(strings[4])
        scanDir(rootDir)

        val usr = AppHolder.userHome
        val subDir = FileCopier.resolveChild(usr, strings[1])

        scanDir(subDir)
    }

    private fun scanDir(home: File) {
        // listFiles returns null for a non-directory or an I/O error, and the empty array then
        // ends this branch of the recursion.
        val children = home.listFiles(FileFilters) ?: arrayOf()

        children.forEach { child ->
            if (child.name.b(strings[2])) {
                // A child that passes the name check but fails isIgnoredApp is neither scanned nor
                // descended into.
                if (isIgnoredApp(child.name)) {
                    val path = child.canonicalPath

                    scanPath(path)

                    scanDir(child)
                }
            } else {
                scanDir(child)
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The table is stored as encrypted segments; each entry after the first is prefixed by its length
        private fun decodeStrings(): Array<String> {
            val result = Array(9) { "" }
            val count = decodeSegment("", 11, 101, result, 0)
            decodeSegment("", 37, 123, result, count)
            return result
        }

        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decrypt(key, unmask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
                pos++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR, and longer chunks pass through
                // unchanged.
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 84
                    1 -> 103
                    2 -> 81
                    3 -> 84
                    4 -> 56
                    5 -> 79
                    else -> 116
                }
                // With key 101 at index 3, salt 84 gives mask 101 xor 84 = 49.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
