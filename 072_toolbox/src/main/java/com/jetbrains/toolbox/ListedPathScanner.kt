/*
 * Gathers path strings from a list of files and passes each to PluginScanner's scanPath when a
 * scan finishes. collectPaths keeps the paths in a LinkedHashSet, so the order of first appearance
 * is kept and repeats are dropped. Text for W9.i.a comes from a three-entry table built at class
 * load.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W9

class ListedPathScanner : PluginScanner() {

    fun collectPaths(paths: List<File> = emptyList()): Set<String> {
        W9.i.a("${strings[1]}$paths")

        val collected = LinkedHashSet<String>()
        // visitInstallations adds each file's path as given, without resolving it to a canonical
        // form.
        visitInstallations(paths) { collected.add(it) }
        return collected
    }

    override fun onScanFinished() {
        val sharedValues = ChannelInfo2.getSharedValues()
        val logger = W9.i
        logger.a(strings[0])

        for (path in collectPaths()) {
            scanPath(path)
            // A null getSharedValues result stops the loop after the first path.
            if (sharedValues == null) {
                break
            }
        }
    }


    companion object {
        private val strings: Array<String>

        // Decodes the string table from its length-prefixed encoded chunks.
        init {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val dataLength = "".length
            // A single block is read with key 65; the first chunk is data[0, 37), and the char
            // after each chunk gives the next length.
            var chunkLength = 37
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(65, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= dataLength) {
                    break
                }
                chunkLength = data[pos].code
            }
            strings = result as Array<String>
        }

        fun visitInstallations(paths: List<File>, visitor: (String) -> Unit) {
            for (file in paths) {
                visitor(file.path)
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 31
                    1 -> 90
                    2 -> 32
                    3 -> 86
                    4 -> 107
                    5 -> 14
                    else -> 121
                }
                // For key 65 at index 0 the char is xored with 65 xor 31 = 94.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


}
