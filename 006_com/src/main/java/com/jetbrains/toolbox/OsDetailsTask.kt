/*
 * Timer task that pushes OS-details telemetry through the shared TelemetryManager. It first
 * reports the current settings, then resolves the version for the current config, and then records
 * three states under the OS details group. It keeps no state besides the manager reference, and
 * its metric names come from a string table that the companion builds once, before any run.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import java.util.TimerTask

class OsDetailsTask(private val telemetryManager: TelemetryManager) : TimerTask() {
    override fun run() {
        // A new ToolboxSettings is built on every run and passed next to the live settings, with
        // the flag set to true.
        telemetryManager.reportSettingsChanges(telemetryManager.settingsManager.currentSettings(), ToolboxSettings(), true)
        telemetryManager.resolveVersionFor(telemetryManager.configProvider.currentConfig())
        // The three records share one group id and each gets an empty EmptyJson payload. They use
        // table entries 4, 1 and 2, in that order.
        telemetryManager.recordState(MetricGroup.OS_DETAILS_GROUP.groupId, strings[4], EmptyJson.of(*arrayOf<Pair<*, *>>()))
        telemetryManager.recordState((MetricGroup.OS_DETAILS_GROUP.groupId), strings[1], EmptyJson.of(*arrayOf<Pair<*, *>>()))
        telemetryManager.recordState(MetricGroup.OS_DETAILS_GROUP.groupId, strings[2], EmptyJson.of(*arrayOf<Pair<*, *>>()))
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the packed string table: length-prefixed entries in two blocks with different seeds.
        init {
            val tmp = arrayOfNulls<String>(6)
            var idx = 0
            var data = ""
            var len = data.length
            var blockSize = 7
            var seed = 97
            var pos = -1
            var secondPart = false
            while (true) {
                // pos starts at -1, so the first entry begins at 0. After that, this step skips
                // the length character read below. For example, with size 7 the entry spans 0..6,
                // pos becomes 7, the character there gives the next length, and the next entry
                // starts at 8.
                pos++
                tmp[idx++] = decrypt(seed, prepare(data.substring(pos, pos + blockSize)))
                pos += blockSize
                if (pos < len) {
                    blockSize = data[pos].code
                    continue
                }
                // When the first block runs out, the second block is read with its own first
                // length (4) and seed (67). When the data runs out a second time, the loop ends.
                if (secondPart) {
                    break
                }
                data = ""
                len = data.length
                blockSize = 4
                seed = 67
                pos = -1
                secondPart = true
            }
            strings = tmp as Array<String>
        }

        // Single-character inputs get an extra XOR before decoding.
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a position-dependent key.
        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key repeats every seven positions. For example, index 9 takes the key for 9
                // % 7 = 2, which is 43.
                val key = when (index % 7) {
                    0 -> 34
                    1 -> 116
                    2 -> 43
                    3 -> 40
                    4 -> 62
                    5 -> 64
                    else -> 125
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
