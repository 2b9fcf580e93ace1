/*
 * Gathers entries from desktop entry locations and registers each one that lacks a given file.
 * afterScan logs a message, collects the entries through collectEntries and passes each entry
 * whose resolved file is missing to scanDirectory. collectEntries feeds the locations to
 * forEachFileEntry with a HostCollector that writes into a fresh mutable set, so a repeated entry
 * appears only once. The companion extends FileListing and decodes the strings10 table once.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.pM
import org.tinylog.kotlin.Logger

class CacheLocator(locals: AppContext) : AppScanner(locals) {
    override fun afterScan() {
        Logger.a(strings10[1])

        val ss = SerializableBase.decodedStrings()
        collectEntries().forEach {
            // An entry whose file under strings10[3] already exists is skipped, so only entries
            // without that file are scanned.
            if (!resolveFile(File(it), strings10[3]).exists()) {
                scanDirectory(it)
            }
            // forEach is inline, so this return leaves afterScan itself. When decodedStrings is
            // non-null, only the first entry is handled.
            if (ss != null) return
        }
    }

    /**
     * Collects the entries found in [desktopEntriesLocations].
     */
    fun collectEntries(
        desktopEntriesLocations: List<File> = pM.a(),
    ): Set<String> {
        Logger.a("${strings10[2]}$desktopEntriesLocations")

        // The set starts empty, HostCollector fills it while forEachFileEntry runs, and also then
        // returns it.
        return mutableSetOf<String>().also {
            forEachFileEntry(desktopEntriesLocations, HostCollector(it))
        }
    }

    companion object : FileListing() {
        @Suppress("UNCHECKED_CAST")
        private val strings10: Array<String> = run {
            val table = arrayOfNulls<String>(5)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 6
            var position = -1
            outer@ while (true) {
                var key = 105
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
                        chunkLength = 5
                        position = -1
                    }
                    key = 101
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
                // Only a chunk of one character gets this extra XOR with 0x28. A longer chunk
                // passes through unchanged.
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                val salt = when (idx % 7) {
                    0 -> 104
                    1 -> 103
                    2 -> 52
                    3 -> 97
                    4 -> 82
                    5 -> 55
                    else -> 40
                }
                // Each char is XORed with key XOR salt. The salt cycles with a period of 7, so
                // index 7 gets 104 again, the same as index 0.
                chars[idx] = (chars[idx].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }


}
