/*
 * Collects file paths by walking root directories with the companion Walker and passes each path
 * to the inherited scanPath. collectPaths logs the roots and lets Walker.scan feed a HostCollector
 * that writes into a LinkedHashSet, then returns that set. onScanFinished calls collectPaths with
 * no roots and scans every collected path in order. The companion is both the walker and the
 * holder of the string table used for log messages.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal class ExecutableScanner : ArtifactScanner() {
    fun collectPaths(roots: List<File> = emptyList()): Set<String> {
        W7.i.a(strings[1] + roots)
        // LinkedHashSet drops duplicate paths and keeps the order in which the collector adds
        // them, which is the order scanPath later sees.
        val result = LinkedHashSet<String>()
        Walker.scan(roots, HostCollector(result))
        return result
    }

    override fun onScanFinished() {
        W7.i.a(strings[0])
        // No roots are passed here, so collectPaths runs with its default empty list.
        collectPaths().forEach { scanPath(it) }
    }

    companion object Walker : FileScanner<HostCollector>() {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the encoded string table.
        private fun decodeStrings(): Array<String> {
            val result = Array(3) { "" }
            var count = 0
            val data = ""
            val length = data.length
            var chunk = '%'.code
            var pos = -1
            // Entries are read as a length-prefixed list. The first length is 37 ('%'), and each
            // later length is the character right after the previous entry. The loop stops once
            // pos reaches the end, result has 3 slots, and every entry uses key 76.
            while (true) {
                pos++
                result[count++] = decodeString(76, toKeyChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            return result
        }

        private fun toKeyChars(str: String): CharArray {
            val chars = str.toCharArray()
            // A one-character entry is XORed with 62 before the per-position pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 62).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (index >= length) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val slot = index % 7
                val mask = if (slot != 0) {
                    if (slot != 1) {
                        if (slot != 2) {
                            if (slot != 3) {
                                if (slot != 4) {
                                    if (slot != 5) {
                                        62
                                    } else {
                                        109
                                    }
                                } else {
                                    63
                                }
                            } else {
                                57
                            }
                        } else {
                            3
                        }
                    } else {
                        75
                    }
                } else {
                    21
                }
                // Example: index 2 falls in slot 2 with mask 3, so the character is XORed with 76
                // xor 3 = 79.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
