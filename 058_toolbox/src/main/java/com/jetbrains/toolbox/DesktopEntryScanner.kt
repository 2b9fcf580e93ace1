/*
 * Walks directory trees and hands matching entries to the inherited scanPath once a scan finishes.
 * onScanFinished logs a message and then walks two roots in turn: first a fixed path from the
 * string table, then a child of AppPaths.baseDir. scanDirectory recurses through the entries that
 * DirectoryFilter accepts. All text comes from a string table that the companion builds once, so
 * each lookup by index depends on the order in which decodeStrings fills the table.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal class DesktopEntryScanner : ArtifactScanner() {
    public override fun onScanFinished() {
        W7.i.b(strings[1])
        scanDirectory(File(strings[4]))
        scanDirectory(AppPaths.baseDir.resolveChild(strings[5]))
    }

    private fun scanDirectory(root: File) {
        // listFiles gives null when the root is missing or unreadable, and orEmpty turns that into
        // no iterations. An entry whose name starts with strings[0] is a leaf: it is passed to
        // scanPath by canonical path only when isExcluded accepts it. Any other entry is descended
        // into.
        root.listFiles(DirectoryFilter).orEmpty().forEach {
            if (it.name.startsWith(strings[0])) {
                if (isExcluded(it.name)) {
                    scanPath(it.canonicalPath)
                }
            } else {
                scanDirectory(it)
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the encoded string table; it is stored in two blocks with different keys.
        private fun decodeStrings(): Array<String> {
            val result = Array(8) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var key = 119
            var firstBlock = true
            var pos = -1
            // Each entry is a length character followed by that many characters, except the first,
            // whose length is the starting chunk. With chunk 4, pos goes to 0 and data[0..4) is
            // decoded; pos then becomes 4, data[4] gives the next length, and the next pos++ skips
            // it. result has 8 slots, so both blocks together must supply at most 8 entries.
            while (true) {
                pos++
                result[count++] = decodeString(key, toKeyChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (firstBlock) {
                    data = ""
                    length = data.length
                    chunk = 6
                    key = 84
                    firstBlock = false
                    pos = -1
                } else {
                    return result
                }
            }
        }

        private fun toKeyChars(str: String): CharArray {
            val chars = str.toCharArray()
            // A one-character entry gets an extra XOR with 103 before the per-position pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 103).toChar()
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
                                        103
                                    } else {
                                        95
                                    }
                                } else {
                                    103
                                }
                            } else {
                                118
                            }
                        } else {
                            7
                        }
                    } else {
                        27
                    }
                } else {
                    121
                }
                // The mask cycles with index % 7. For index 8 under key 119, slot 1 gives mask 27,
                // so the character is XORed with 119 xor 27 = 108. Interning makes equal strings
                // share one instance.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
