/*
 * Timer task that feeds OS details into a MetricsReporter in a fixed order. First it applies the
 * current configValid value with a fresh ToolboxSettings and the flag true. Next it sends the
 * hourlyTimer counters. Last it records three state entries in the OS details group. The state
 * keys come from a six-slot string table that the companion decodes once from two blobs, and every
 * run shares it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import java.util.TimerTask

class OsDetailsTask(private val reporter: MetricsReporter) : TimerTask() {
    override fun run() {
        // The settings are applied before any counters or state leave this task.
        reporter.applySettings(
            reporter.configValid.current(),
            ToolboxSettings(),
            true
        )
        // The counters are read from the reporter's hourlyTimer at the moment this task runs.
        reporter.sendInitialCounters(reporter.hourlyTimer.counters())
        // The three records use table entries 3, 0 and 1, in that order, and each one gets
        // JsonFormat.objectOf() called with no entries.
        reporter.recordState(
            EventGroup2.OS_DETAILS_GROUP.id,
            strings[3],
            JsonFormat.objectOf()
        )
        reporter.recordState(
            EventGroup2.OS_DETAILS_GROUP.id,
            strings[0],
            JsonFormat.objectOf()
        )
        reporter.recordState(
            EventGroup2.OS_DETAILS_GROUP.id,
            strings[1],
            JsonFormat.objectOf()
        )
    }

    companion object {
        /**
         * Filled once when the companion initializes, so each run reads the same decoded entries.
         */
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two encrypted blobs of length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            // unpack returns the next free slot, so the second blob continues where the first
            // stopped. Together the two blobs must yield exactly six segments: more would run past
            // the array, and fewer would leave nulls behind the unchecked cast.
            val count = unpack("", 7, 44, result, 0)
            unpack("", 7, 65, result, count)
            return result as Array<String>
        }

        /**
         * Walks the packed text as segments. The first segment is firstLength characters long. The
         * code of the character just after each segment gives the length of the next one. With
         * firstLength 3, chars 0..2 form one entry, char 3 holds the length n, and chars 4..3+n
         * form the next entry. The method returns the slot after the last one written.
         */
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                // This steps past the length character; starting index at -1 makes the first
                // segment begin at 0.
                index++
                into[count++] = xorDecode(key, prepareChars(packed.substring(index, index + length)))
                index += length
                // Stops once a segment ends at or past the end of the text, so no length is read
                // beyond it.
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].code
            }
        }

        // Single-character constants carry one extra XOR before decoding
        private fun prepareChars(value: String): CharArray {
            // toCharArray gives a fresh array, so the change below never alters the source string.
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        // Decrypts a string constant with a rolling seven-step XOR mask
        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 106
                    1 -> 90
                    2 -> 49
                    3 -> 29
                    4 -> 104
                    5 -> 11
                    else -> 105
                }
                // The key is combined with a mask picked by position modulo 7, so index 8 reuses
                // the mask of index 1.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the JVM's pooled instance, so equal decoded entries share one String
            // object.
            return String(chars).intern()
        }
    }
}
