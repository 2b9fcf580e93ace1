/*
 * Walks the subdirectories under two roots, one fixed path and one child of the Toolbox home
 * directory, and passes some of them, chosen by the name tests in walkDirectory, to the inherited
 * scanDirectory. afterScan starts the walk, and walkDirectory recurses into itself. resolveCode
 * appends a suffix to a code when a file read from below the given path matches pattern. All
 * literal text comes from the strings table, which the companion builds once when the class loads,
 * before pattern is set from it.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

class ConfigFileCleaner(locals: ItemFactory) : BaseAppScanner(locals) {

    private val pattern: Regex = Regex(strings[6])
    override fun afterScan() {
        Logger.info(strings[12])
        walkDirectory(File(strings[11]))
        walkDirectory(FileUtils.resolveChild(ToolboxPaths.homeDirectory(), strings[7]))
    }

    private fun walkDirectory(dir: File) {
        val stringTable = ConfigBase.getStringTable()
        // Only subdirectories are listed; when listFiles returns null, it becomes an empty array,
        // so the loop does nothing.
        for (f in dir.listFiles(FileFilter { it.isDirectory }) ?: emptyArray()) {
            // A name passing the b test is scanned only if isIgnoredName also accepts it; every
            // other directory is walked into directly.
            if (f.name.b(strings[2])) {
                if (isIgnoredName(f.name)) {
                    val canonicalPath = f.canonicalPath
                    scanDirectory(canonicalPath)
                    // Below a scanned directory, recursion happens only while ConfigBase supplies
                    // a non-null table.
                    if (stringTable != null) {
                        walkDirectory(f)
                    }
                }
            } else {
                walkDirectory(f)
            }
            // With a non-null table, only the first subdirectory at each level is visited; with
            // null, every subdirectory is.
            if (stringTable != null) return
        }
    }

    override fun resolveCode(code: String, path: String): String {
        try {
            // The file is two children below path; any failure to read it is caught below, and the
            // code comes back unchanged.
            val plist: String = FileUtils.resolveChild(FileUtils.resolveChild(File(path), strings[14]), strings[4]).readText()
            return if (pattern.b(plist)) {
                code + strings[9]
            } else code
        } catch (e: Throwable) {
            // An unreadable file leaves the code unchanged
        }
        return code
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from its two encoded blocks
        private fun decodeStrings(): Array<String> {
            // The first block fills slots from 0 and returns the next free index, where the second
            // block continues.
            val table = arrayOfNulls<String>(15)
            val count = decodeBlock("", 11, 127, table, 0)
            decodeBlock("", 4, 125, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each part after the first is prefixed by a char holding its length
        private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                table[count++] = decode(key, unmask(block.substring(index, index + length)))
                index += length
                if (index >= block.length) return count
                length = block[index].code
                index++
            }
        }

        private fun unmask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every seven positions: index 8 gives 8 % 7 = 1 and salt 100, so
                // with key 127 that char is xored with 127 xor 100 = 27.
                val salt = when (i % 7) {
                    0 -> 57
                    1 -> 100
                    2 -> 42
                    3 -> 39
                    4 -> 42
                    5 -> 7
                    else -> 97
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Equal decoded strings share one interned instance.
            return String(chars).intern()
        }
    }
}
