/*
 * Wraps the cancellation of one ActionProgress as a suspend function object, so a caller can keep
 * it and run it later to cancel that progress. The companion builds a private text once, at class
 * initialization, by passing prepareChars' array to decodeText with a fixed key.
 */
package com.jetbrains.toolbox

internal class CancelSubLifetimeLambda(private val subLifetime: ActionProgress) : suspend () -> Unit {
    override suspend fun invoke() {
        // Every call cancels the same instance captured at construction.
        subLifetime.cancel()
    }

    companion object {
        private val stateErrorMessage =
            decodeText(
                31,
                prepareChars("")
            )

        // A single-character text gets one extra XOR before decoding
        private fun prepareChars(string: String): CharArray {
            val charArray = string.toCharArray()
            if (charArray.size < 2) {
                // This constant equals the table's value for positions where i % 7 is 6.
                charArray[0] = (charArray[0].code xor 20).toChar()
            }
            return charArray
        }

        // XORs every character with the key and a position-dependent value
        private fun decodeText(key: Int, charArray: CharArray): String {
            val length = charArray.size
            var i = 0
            loop@ while (true) {
                while (i < length) {
                    // The table repeats every seven characters, so index 7 reuses index 0's value;
                    // the array is rewritten in place.
                    charArray[i] = (charArray[i].code xor (key xor when (i % 7) {
                        0 -> 120
                        1 -> 89
                        2 -> 107
                        3 -> 2
                        4 -> 55
                        5 -> 48
                        else -> 20
                    })).toChar()
                    i++
                }
                // This return ends the outer loop on its first pass; intern gives back the pooled
                // String equal to the result.
                return String(charArray).intern()
            }
        }
    }
}
