/*
 * Logs the first entry of a message table and then tells the owning UsageReporter that a
 * performance measurement has ended. The table is built once, when the companion is initialised.
 * It walks a packed string chunk by chunk, passes each chunk through unmask and then decode, and
 * fills the array.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.UsageReporter
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

private class ClosingLogger(private val owner: UsageReporter) : Lambda<Unit>(1), (Unit) -> Unit {
    override fun invoke(value: Unit) {
        handle(value)
    }
    fun handle(value: Unit) {
        // Logging comes first, so the message is written even if reportPerfEnd then throws.
        W7.i.b(MESSAGES[0])
        owner.reportPerfEnd()
    }

    companion object {
        private val MESSAGES: Array<String>

        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            // Messages are stored as masked chunks in one packed string, each chunk preceded by its length
            val packed = ""
            val packedLength = packed.length
            var chunkLength = '\r'.code
            var offset = -1
            while (true) {
                // The first chunk starts at offset 0. After that, offset stops on each chunk's
                // length character, and this increment steps past it.
                offset++
                decoded[count++] = decode(93, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packedLength) break
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            MESSAGES = decoded as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only chunks of a single character get this extra flip; longer chunks pass
                // through unchanged.
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with the key combined with a salt picked by index modulo
                // 7, so the salts repeat every seven characters; index 8 uses the salt for index
                // 1.
                val salt = when (index % 7) {
                    0 -> 66
                    1 -> 5
                    2 -> 59
                    3 -> 54
                    4 -> 63
                    5 -> 19
                    else -> 102
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
