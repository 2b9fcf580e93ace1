/*
 * Timer task that acts only when at least 300000 ms, five minutes, have passed since
 * metrics.lastCheck: it flushes metrics, records a performance event and resets lastCheck. The
 * event name is entry 0 of a two-entry string table decoded once at class load.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceCheckTask(private val metrics: MetricsReporter) : TimerTask() {

    override fun run() {
        // If lastCheck is T, runs before T + 300000 ms return at once; the first run at or after
        // that boundary does the work.
        if (Instant.now() >= metrics.lastCheck.plusMillis(300000L)) {
            metrics.flush()
            metrics.reportEvent(MetricGroups.PERFORMANCE_GROUP.id, strings[0])
            // Takes a fresh Instant, so the next window starts after the flush and report finish,
            // not at the moment of the check.
            metrics.lastCheck = Instant.now()
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Arrays shorter than two characters get their first character XORed with 33; longer
            // ones pass through.
            fun decodeChars(str: String): CharArray {
                val chars = str.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0]).code.xor(33).toChar()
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
                        0 -> 19
                        1 -> 102
                        2 -> 37
                        3 -> 55
                        4 -> 125
                        5 -> 60
                        else -> 33
                    }.xor(codeNum)).toChar())
                    index++
                }
                return String(buffer).intern()
            }
            // unpacks the encoded string table
            strings = run {
                var length: Int
                val strArr = arrayOfNulls<String>(2)
                var chars: CharArray
                var str = ""
                var singleCh: Char = '\t'
                length = str.length
                var count = 0
                var i = -1
                var materialInt = 66
                // Single-part variant: singleCh holds the chunk length as a char code, starting at
                // tab (9), and every chunk is decoded with seed 66. From i = -1 the first chunk
                // spans indices 0..8, index 9 gives the next length, and the loop stops once i
                // reaches the end of the text.
                while (true) {
                    i++
                    chars = decodeChars(str.substring(i, i + singleCh.code))
                    val innerString = decrypt(materialInt, chars)
                    strArr[count] = innerString
                    count++
                    i += singleCh.code
                    if (i < length) {
                        singleCh = str[i]
                    } else {
                        break
                    }
                }
                strArr as Array<String>
            }
        }

    }
}
