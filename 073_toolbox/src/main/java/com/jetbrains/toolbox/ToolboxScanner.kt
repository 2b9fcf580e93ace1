/*
 * Walks two root folders and hands qualifying directories to processDirectory from
 * AbstractAppScanner. finishScan starts from a fixed path and from a path under AppPaths.homeDir.
 * scanDirectory recurses into every subdirectory until it meets one whose name ends with
 * string(1). Such a directory is never descended into; it is passed on only when isIgnoredApp
 * returns true for its name.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.b.VX

class ToolboxScanner(locals: ChannelSource) : AbstractAppScanner(locals)
{
    override fun finishScan()
    {
        VX.j.b(string(8))
        scanDirectory(File(string(5)))
        scanDirectory(FileUtils.resolveChild(AppPaths.homeDir, string(6)))
    }

    private fun scanDirectory(dir: File)
    {
        // A root that is missing or unreadable gives null from listFiles, which becomes an empty
        // array, so the scan simply finds nothing there.
        for (file in dir.listFiles(DirectoryFilter) ?: emptyArray())
        {
            // A directory with the suffix ends the descent on that branch whether or not it is
            // processed.
            if (file.name.endsWith(string(1)))
            {
                if (file.name.isIgnoredApp())
                {
                    processDirectory(file.canonicalPath)
                }
            }
            else
            {
                // All other directories are searched recursively, with no depth limit.
                scanDirectory(file)
            }
        }
    }

    companion object
    {
        // The table is filled once, when the companion object is initialised.
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from length-prefixed encoded chunks
        private fun decodeStrings(): Array<String>
        {
            val table = arrayOfNulls<String>(9)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = 6
            var offset = -1
            outer@ while (true)
            {
                // The first pass uses key 62 and the second pass key 94. Each chunk's length is
                // read from the character that precedes it.
                var key = 62
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var secondPass = false
                while (true)
                {
                    val decoded = decode(key, toChars(chunk))
                    if (secondPass)
                    {
                        table[count++] = decoded
                        offset += chunkLength
                        if (offset < length)
                        {
                            chunkLength = source[offset].code
                        }
                        else
                        {
                            @Suppress("UNCHECKED_CAST")
                            return table as Array<String>
                        }
                    }
                    else
                    {
                        table[count++] = decoded
                        offset += chunkLength
                        if (offset < length)
                        {
                            chunkLength = source[offset].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = 6
                        offset = -1
                    }
                    key = 94
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    secondPass = true
                }
            }
        }

        private fun toChars(text: String): CharArray
        {
            val chars = text.toCharArray()
            if (chars.size < 2)
            {
                // A single-character chunk gets an extra XOR with 0x17.
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String
        {
            for (index in chars.indices)
            {
                // The mask cycles with period 7 over the character index before being combined
                // with the key.
                val mask = when (index % 7)
                {
                    0 -> 26
                    1 -> 82
                    2 -> 108
                    3 -> 112
                    4 -> 5
                    5 -> 115
                    else -> 23
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun string(index: Int): String = strings[index]
    }
}
