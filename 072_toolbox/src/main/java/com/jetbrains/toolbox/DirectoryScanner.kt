/*
 * Walks directory trees for folders whose names end with a given suffix and hands their canonical
 * paths to scanPath from PluginScanner. onScanFinished calls W9.i.b, then walks from two roots, a
 * fixed path and one under the home directory. All text comes from an eight-entry companion table
 * built once at class load.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

import org.tinylog.a.W9

public class DirectoryScanner : PluginScanner() {

    override fun onScanFinished() {
        val logger = W9.i
        logger.b(strings[2])

        var hostPath = File(strings[5])
        scanDirectory(hostPath)
        scanDirectory(FileUtils.resolveFile(AppDirs.getHomeDir(), strings[7]))
    }

    private fun scanDirectory(hostPath: File) {
        val sharedValues = ChannelInfo2.getSharedValues()
        // Only immediate subdirectories are listed, and a null result from listFiles, as for a
        // path that is not a directory, becomes an empty array so nothing is scanned.
        val listFiles = (hostPath.listFiles(FileFilter { it.isDirectory }) ?: arrayOf())
        var i = 0
        var length = listFiles.size
        while (i < length) {
            val file: File = listFiles.get(i)
            // A matching folder goes to scanPath only when isExcluded returns true for its name,
            // and is descended into only when getSharedValues returned null; other folders are
            // descended into.
            if (file.name.endsWith(strings[4])) {
                if (isExcluded(file.name)) {
                    scanPath(file.canonicalPath)
                    if (sharedValues == null) {
                        scanDirectory(file)
                    }
                }
            } else {
                scanDirectory(file)
            }
            i = i + 1
            // A null getSharedValues result stops the loop after the first subdirectory.
            if (sharedValues == null) {
                break
            }
        }

    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table, which is stored in two encoded blocks.
        init {
            // The cast below needs exactly eight chunks across both blocks.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 11
            var pos = -1
            var key = 74
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decode(key, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < dataLength) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // The second block is read once with key 97 and first length 20, and the loop ends
                // after it.
                data = ""
                dataLength = "".length
                chunkLength = 20
                pos = -1
                key = 97
                secondPart = true
            }
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 70
                    1 -> 57
                    2 -> 44
                    3 -> 66
                    4 -> 79
                    5 -> 74
                    else -> 108
                }
                // The mask cycles over seven values, so for key 74 at index 0 the char is xored
                // with 74 xor 70 = 12.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
