/*
 * Scans the locations passed to scanLocations and, for each collected location that lacks a
 * particular file, hands that location to the inherited scanDirectory. scanLocations gives
 * scanFiles a fresh mutable set wrapped in SiteHostCollector and returns the set as it stands
 * afterwards, and finishScan loops over that set. All log text and file names come from a string
 * table decoded once, when the companion object initialises.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DesktopEntryCleaner(locals: AppContext) : AppScanner(locals) {
    /**
     * finishScan calls this with no argument, so it passes the default empty list to scanFiles.
     */
    fun scanLocations(desktopEntriesLocations: List<File> = emptyList()): Set<String> {
        Logger.a(strings.elementAt(2) + desktopEntriesLocations)
        val scanLocations = mutableSetOf<String>()
        scanFiles(desktopEntriesLocations, SiteHostCollector(scanLocations))
        return scanLocations
    }

    override fun finishScan() {
        // r is read once before the loop, and when it is non-null the loop ends after its first
        // location, whether or not that location was scanned.
        val r = ProtocolMessage.getDescriptors()
        Logger.a(strings.elementAt(0))
        val locations = scanLocations()
        for (desktopEntryLocation in locations) {
            val mainFile = FileUtil.resolveFile(File(desktopEntryLocation), strings.elementAt(4))

            // Only locations where the file named by table entry 4 is missing are scanned.
            if (!mainFile.exists()) {
                scanDirectory(desktopEntryLocation)
            }
            if (r != null)
                break
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded segments of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // The two segments together must fill all 5 slots, because the unchecked cast below
            // does not check for nulls.
            val table = arrayOfNulls<String>(5)
            // The first segment returns the next free index, so the second continues where the
            // first stopped.
            val index = decodeSegment("", 37, 109, table, 0)
            decodeSegment("", 23, 62, table, index)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Each chunk after the first is preceded by one char whose code is its length. With
         * firstLength 3, chars 0 to 2 form the first chunk, char 3 holds the next length, and the
         * next chunk starts at 4.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, unmask(data.substring(position, position + length)))
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only one-char chunks get this extra XOR with 0x58, and longer chunks pass
                // through unchanged.
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 42
                    1 -> 110
                    2 -> 49
                    3 -> 105
                    4 -> 27
                    5 -> 59
                    else -> 88
                }
                // The mask repeats every 7 chars, so index 8 uses mix 110 (8 % 7 = 1) and is XORed
                // with key xor 110.
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
