/*
 * Provides the coroutine scope for the notifier's notifications. Its context joins the notifier's
 * root job, a name taken from masked constants unpacked once when the companion loads, and a
 * dispatcher over the notifier's thread pool.
 */
package com.jetbrains.toolbox.intellij

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.asCoroutineDispatcher

class IntelliJUpdateNotifierNotificationScope internal constructor(
    private val notifier: IntelliJUpdateNotifier
) : CoroutineScope {

    companion object {
        // Masked string constants, stored as length-prefixed chunks
        private val decodedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 17
            var offset = -1
            while (true) {
                // Starting at -1 makes the first chunk begin at 0, and on later passes this step
                // skips the length character just read.
                offset++
                strings[count++] = unmask(17, maskedChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                // The character after each chunk gives the next chunk's length.
                chunkLength = packed[offset].code
            }
            strings
        }

        private fun maskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A single-character chunk is XORed with 0x71 before the general unmask.
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        // Decodes a masked string constant
        private fun unmask(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each position is XORed with seed XOR a mask that cycles every 7 positions: index
                // 8 gives 8 % 7 = 1, mask 120, so 17 xor 120 = 105.
                val mask = when (index % 7) {
                    0 -> 35
                    1 -> 120
                    2 -> 115
                    3 -> 8
                    4 -> 37
                    5 -> 28
                    else -> 113
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Coroutines launched in this scope run on the notifier's thread pool under its root job.
     */
    override val coroutineContext: CoroutineContext =
        notifier.rootJob +
                CoroutineName(name = decodedStrings[0]!!) +
                notifier.threadPool.asCoroutineDispatcher()
}
