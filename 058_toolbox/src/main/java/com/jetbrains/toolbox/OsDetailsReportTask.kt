/*
 * A TimerTask that, on each run, first syncs telemetry settings from a snapshot of the app info
 * into a new ConfigStore, passing true. It then records two flags under the OS details stat group,
 * each with a newly created JSON object. The flag names come from the messages table. That table
 * is built once, when the companion loads, by splitting packed text into length-prefixed chunks
 * and unmasking each chunk with decode.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class OsDetailsReportTask(private val telemetry: TelemetryManager) : TimerTask() {
    override fun run() {
        telemetry.syncSettings(telemetry.appInfo.snapshot(), ConfigStore(), true)
        telemetry.recordFlag(StatGroup.OS_DETAILS_GROUP.groupId(), messages[0], JsonHelper.createObject())
        telemetry.recordFlag(StatGroup.OS_DETAILS_GROUP.groupId(), messages[2], JsonHelper.createObject())
    }

    companion object {
        // Two packed sources, each a sequence of length-prefixed masked chunks.
        private val messages: Array<String> = run {
            // Has room for four entries, although run reads only indexes 0 and 2.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 4
            var pos = -1
            var key = 63
            var secondPart = false
            while (true) {
                // Because pos starts at -1, this pre-increment lands on the first chunk; for later
                // chunks it steps past the length char.
                pos++
                result[count++] = decode(key, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    // The char right after a chunk holds the next chunk's length as its code.
                    chunkLength = packed[pos].code
                    continue
                }
                // Once the first source is used up, the loop switches a single time to the second
                // source, with first length 7 and key 53, and stops after that one.
                if (secondPart) break
                secondPart = true
                packed = ""
                length = packed.length
                chunkLength = 7
                pos = -1
                key = 53
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Undoes the mask on a single-character constant before decoding.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        // Reverses the XOR mask applied to the string constants of this class.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats with period 7. For example, index 9 gives 9 % 7 = 2 and mask
                // 50, so with key 63 that char is XORed with 63 xor 50 = 13.
                val mask = when (index % 7) {
                    0 -> 126
                    1 -> 27
                    2 -> 50
                    3 -> 6
                    4 -> 51
                    5 -> 127
                    else -> 121
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
