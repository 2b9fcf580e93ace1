/*
 * Timer task that compares the current settings with a default ToolboxSettings, then records two
 * state entries in the OS details group, each with a JsonCodec2 value built from no pairs. The two
 * entry names come from a four-entry string table that the companion decodes once, at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.util.TimerTask

class OsDetailsTask(private val metrics: MetricsReporter) : TimerTask() {

    override fun run() {
        // A freshly constructed ToolboxSettings is the baseline that the current settings are
        // compared with.
        metrics.reportSettingsChanges(metrics.serviceProvider.settings,
            ToolboxSettings(), true)
        // Table entries 3 and 2 name the two states; entries 0 and 1 are not read in this file.
        metrics.reportState(DetailGroups.OS_DETAILS_GROUP.id, strings[3], JsonCodec2.fromPairs())
        metrics.reportState(DetailGroups.OS_DETAILS_GROUP.id, strings[2],
            JsonCodec2.fromPairs())
    }

    companion object {
        private val strings: Array<String>

        init {
            // Arrays shorter than two characters get their first character XORed with 126; longer
            // ones pass through.
            fun decodeChars(str: String): CharArray {
                val chars = str.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0]).code.xor(126).toChar()
                }
                return chars
            }

            fun decrypt(key: Int, chars: CharArray): String {
                var length = chars.size
                var seed = key
                var buffer = chars
                var index = 0
                while (length > index) {
                    val target = buffer
                    val seedCopy = seed
                    val position = index
                    val curChar = target[position]
                    val codeNum = seedCopy
                    val slot = index % 7
                    target[position] = (curChar.code.xor(when (slot) {
                        0 -> 113
                        1 -> 93
                        2 -> 120
                        3 -> 3
                        4 -> 49
                        5 -> 95
                        else -> 126
                    }.xor(codeNum)).toChar())
                    index++
                }
                return String(buffer).intern()
            }
            // unpacks the encoded string table, which is stored in two parts with different keys
            strings = run {
                val strArr = arrayOfNulls<String>(4)
                var count = 0
                var str = ""
                var length: Int = str.length
                var chunkLength = 7
                var i = -1
                var materialByte: Int = 26
                var secondPart = false
                // Each step moves past the length character, or from -1 to 0 at the start, then
                // decodes the next chunkLength characters with the current seed. It reads the code
                // of the character after the chunk as the next length, so from i = -1 with length
                // 7 the chunk spans indices 0..6 and the next length sits at index 7. When the
                // first part runs out, the loop restarts on the second with seed 15 and length 7;
                // when the second runs out, it ends.
                while (true) {
                    i++
                    val innerString = decrypt(materialByte, decodeChars(str.substring(i, i + chunkLength)))
                    strArr[count++] = innerString
                    i += chunkLength
                    if (i < length) {
                        chunkLength = str[i].code
                    } else if (secondPart) {
                        break
                    } else {
                        str = ""
                        length = str.length
                        chunkLength = 7
                        i = -1
                        materialByte = 15
                        secondPart = true
                    }
                }
                strArr as Array<String>
            }
        }

    }
}
