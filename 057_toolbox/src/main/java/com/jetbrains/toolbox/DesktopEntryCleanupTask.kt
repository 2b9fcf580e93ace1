package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashSet
import org.tinylog.kotlin.Logger

class DesktopEntryCleanupTask(locals: PathResolver) : BaseTask(locals) {
    override fun onScanFinished() {
        val ms = CallMarkers.getDescriptors()
        Logger.a(strings12[2])
        val entries = getDesktopEntries()
        for (entry in entries) {
            val parentFile = File(entry).resolveFile(strings12[4])
            if (!parentFile.exists()) {
                wrapTextWithColor(entry)
            }
            if (ms == null) {
                continue
            }
            break
        }
    }

    fun getDesktopEntries(desktopEntriesLocations: List<File> = emptyList()): MutableSet<String> {
        Logger.a(strings12[0] + desktopEntriesLocations)
        val desktopEntries = LinkedHashSet<String>()
        scanner.scanFiles(desktopEntriesLocations, HostCollector(desktopEntries))
        return desktopEntries
    }

    companion object {
        private val strings12: Array<String>

        // Decodes the string table, stored as length-prefixed chunks in two parts.
        init {
            val decoded = arrayOfNulls<String>(5)
            var stringIndex = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = ','.code
            var position = -1
            var xorKey = 52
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
                chunkLength = 6
                position = -1
                xorKey = 28
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings12 = result
        }

        val scanner: TaskRunner = TaskRunner(null)

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun byteMixer(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 125
                    2 -> 75
                    3 -> 33
                    4 -> 107
                    5 -> 75
                    else -> 109
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
