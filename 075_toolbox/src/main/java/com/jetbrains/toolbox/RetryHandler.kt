/*
 * Answers a retry by asking the router to send an acknowledgement, and takes nothing from the Unit
 * argument. The companion decodes one key string at class initialization with the same positional
 * XOR that the table-based handlers use.
 */
package com.jetbrains.toolbox

internal class RetryHandler(private val router: CommandRouter) : Function1<Unit, Unit> {

    override fun invoke(p1: Unit) {
        onRetry(p1)
    }

    fun onRetry(unit: Unit) {
        router.sendAck()
    }

    companion object {
        private val key: String

        init {
            // The whole source is passed as a single chunk with key 107, so no length chars are
            // read.
            val decodeString: String = decodeString(107, toKeyChars(""))
            key = decodeString
        }

        private fun toKeyChars(s: String): CharArray {
            val toCharArray: CharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                // A one-char input is XORed with 0x6b, which equals both the key 107 and the
                // position-6 mask.
                toCharArray[0] = (toCharArray[0].code xor 0x6b).toChar()
            }
            return toCharArray
        }

        // XORs every char with the key and a mask that depends on its position
        private fun decodeString(i: Int, s1: CharArray): String {
            val length: Int = s1.size
            var i1 = 0
            while (length > i1) {
                val cs = s1
                val i2 = i1
                // Position 0 uses the mask 118 xor 107 = 29.
                cs[i2] = (cs[i2].code xor (when (i1 % 7) {
                    0 -> 118
                    1 -> 22
                    2 -> 28
                    3 -> 43
                    4 -> 89
                    5 -> 21
                    else -> 107
                } xor i)).toChar()
                i1++
            }
            return (String(s1) as java.lang.String).intern()
        }
    }
}
