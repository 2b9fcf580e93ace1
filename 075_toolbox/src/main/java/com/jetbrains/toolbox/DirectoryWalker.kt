/*
 * Walks directory trees recursively from fixed roots and hands candidate directories to the
 * inherited scanPath. onScanFinished scans one absolute root, then a child of the user's home
 * directory; both names come from the decoded string table. scanDirectory lists only entries that
 * DirectoryFilter accepts. It recurses into children whose names fail the StringsKt.b check
 * against entry 6. A matching child that passes isExcluded has its canonical path recorded. The
 * state from AppItem.getState decides whether each level goes past its first entry.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.text.StringsKt

import org.tinylog.a.W7

class DirectoryWalker : BaseScanner() {
    companion object {
        private val strings: Array<String>

        init {
            val decoded = Array(8) {""}
            var count = 0

            fun prepare(string : String) : CharArray {
                val chars = string.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].toInt() xor 20).toChar()
                }
                return chars
            }

            fun decode(key: Int, cs: CharArray): String {
                for (index in cs.indices) {
                    val mask: Int
                    mask = when (index % 7) {
                        0 -> 80
                        1 -> 59
                        2 -> 72
                        3 -> 23
                        4 -> 127
                        5 -> 17
                        else -> 20
                    }
                    cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
                }
                return java.lang.String(cs).intern()
            }
            var data = ""
            var length = data.length
            var chunkLength = '\u0006'.toInt()
            var position = -1
            // Decodes two blocks of chunks. The first uses key 55 and a starting chunk length of
            // 6; then data switches to the second block, which uses key 103 and a starting length
            // of 4. In both blocks, the character after each chunk gives the next chunk's length.
            loop@ while (true) {
                var key = 55
                position++
                var chunk = data.substring(position, position + chunkLength)
                var secondPart = false
                while (true) {
                    decoded[count++] = decode(key, prepare(chunk))
                    position += chunkLength
                    if (secondPart) {
                        if (position >= length) {
                            break@loop
                        }
                        chunkLength = data[position].toInt()
                    } else {
                        if (position < length) {
                            chunkLength = data[position].toInt()
                            continue@loop
                        }
                        // Continue with the second block of data
                        data = ""
                        length = data.length
                        chunkLength = '\u0004'.toInt()
                        position = -1
                    }
                    key = 103
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    secondPart = true
                }
            }
            strings = decoded
        }
    }

    override fun onScanFinished() {
        W7.i.b(DirectoryWalker.strings[5])

        // The first root is a File built directly from entry 3, so it is used as given rather than
        // resolved against the home directory.
        scanDirectory(File(DirectoryWalker.strings[3]))

        // Scan a directory below the home directory
        scanDirectory(FileUtils.resolveChild(UserDirectories.homeDir, DirectoryWalker.strings[7]))
    }

    private fun scanDirectory(rootDirectory: File) {
        val state = AppItem.getState()

        // listFiles returns null for a path that is not a readable directory; this becomes an
        // empty array, so the loop does nothing.
        val children = rootDirectory.listFiles(DirectoryFilter.instance) ?: emptyArray()
        for (child in children) {
            // A child matching the check is a candidate and is not descended into while state is
            // set; any other child is walked recursively to look deeper.
            if (StringsKt.b(child.name, DirectoryWalker.strings[6], false, 2, null)) {
                // Only candidates for which isExcluded returns true go to scanPath; the others are
                // skipped along with their subtrees.
                if (isExcluded(child.name)) {
                    // canonicalPath resolves links and relative parts, so one directory reached by
                    // two routes reports one path; it can throw IOException.
                    scanPath(child.canonicalPath)
                    // With no state, a recorded candidate is also descended into, but the break
                    // below still stops this level after its first child.
                    if (state == null) {
                        scanDirectory(child)
                    }
                }
            } else {
                scanDirectory(child)
            }

            // Leave the loop when no state is set
            if (state == null) break
        }
    }
}
