package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DesktopEntryScanner(locals: PathResolver) : BaseTask(locals) {
    override fun onScanFinished() {
        Logger.info(strings13[7])
        scanDirectory(File(strings13[2]))
        scanDirectory(AppPaths.baseDir.resolveFile(strings13[4]))
    }

    private fun scanDirectory(dir: File) {
        val ms = CallMarkers.getDescriptors()
        for (child in (dir.listFiles(DirectoryFilter.instance) ?: arrayOf())) {
            if (child.name.b(strings13[3])) {
                if (child.name.isIgnoredApp()) {
                    wrapTextWithColor(child.canonicalPath)
                    if (ms != null) {
                        scanDirectory(child)
                    }
                }
            } else {
                scanDirectory(child)
            }
            if (ms == null) {
                continue
            }
            break
        }
    }

    companion object {
        private val strings13: Array<String>

        // Decodes the string table, stored as length-prefixed chunks in two parts.
        init {
            val decoded = arrayOfNulls<String>(9)
            var stringIndex = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u000b'.code
            var position = -1
            var xorKey = 1
            var secondPart = false
            while (true) {
                position++
                decoded[stringIndex++] = byteMixer(xorKey, encoded.substring(position, position + chunkLength).toXorChars())
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = '%'.code
                position = -1
                xorKey = 20
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings13 = result
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun byteMixer(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 77
                    2 -> 44
                    3 -> 52
                    4 -> 82
                    5 -> 49
                    else -> 127
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
