/*
 * Timer task that, on each run, hands the reporter the current settings together with a
 * default-constructed ToolboxSettings, sends a counter keyed by the app version, then sends three
 * states in the OS-details group. The names of those states come from a string table in the
 * companion object, built once when the class loads. Building it splits stored blocks into
 * length-prefixed pieces and restores each piece. The indices used in run are positions in that
 * combined table, so they depend on the order in which the blocks are read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import java.util.TimerTask

internal class OsDetailsTask(private val reporter: TelemetryReporter) : TimerTask() {
    override fun run() {
        val settings = reporter.getSettingsManager().getSettings()
        // The second argument is a fresh ToolboxSettings rather than an earlier snapshot, so every
        // run passes the current settings against defaults, with the flag set to true.
        reporter.onSettingsChanged(settings, ToolboxSettings(), true)
        reporter.sendCounter(reporter.getAppInfo().getVersion())
        // Indices 0, 4 and 5 point into the table built below, where entries from the first block
        // precede those of the second.
        reporter.sendState(OsDetailsEventGroup.OS_DETAILS_GROUP.id, strings[0], eventDataOf())
        reporter.sendState(OsDetailsEventGroup.OS_DETAILS_GROUP.id, strings[4], eventDataOf())
        reporter.sendState(OsDetailsEventGroup.OS_DETAILS_GROUP.id, strings[5], eventDataOf())
    }

    companion object {
        private val strings: Array<String>

        init {
            val list = ArrayList<String>()
            // The first block starts with a 4-char entry and uses seed 88; the second starts with
            // a 7-char entry and uses seed 118.
            decodeAll("", 4, 88, list)
            decodeAll("", 7, 118, list)
            strings = list.toTypedArray()
        }

        // Each stored block holds masked strings; every string after the first is preceded by its length.
        private fun decodeAll(block: String, firstLength: Int, seed: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into.add(decode(seed, unmask(block.substring(start, start + length))))
                start += length
                if (start >= block.length) break
                // The char after each entry gives the next entry's length as its code, so a char
                // with code 9 means the next nine chars form one entry.
                length = block[start].code
                start++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a single-char piece gets the extra xor with 0x3d; longer pieces come back as an
            // unchanged char copy.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 10
                    2 -> 24
                    3 -> 19
                    4 -> 108
                    5 -> 90
                    else -> 61
                }
                // The key is the seed xored with a mask that repeats every seven positions; with
                // seed 88, index 0 uses 88 xor 101 = 61, and so does index 7.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
