/*
 * Packages the removal of one LocalFeedItem as a suspend function over ApplicationHandler. The
 * item is bound at construction and each call passes it to the handler, so the notification can be
 * sent to any handler later. A private companion text is computed once at class load by
 * XOR-transforming a prepared character array.
 */
package com.jetbrains.toolbox

internal class RunCleanUpActionSuspendLambda(private val item: LocalFeedItem) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        // The handler receives only the item; no progress object is passed.
        handler.onApplicationRemoved(item)
    }

    companion object {
        private val stateErrorMessage =
            decodeText(
                100,
                prepareChars("")
            )

        // A single-character text gets one extra XOR before decoding
        private fun prepareChars(string: String): CharArray {
            val charArray = string.toCharArray()
            if (charArray.size < 2) {
                // Same constant as the table's sixth-position entry.
                charArray[0] = (charArray[0].code xor 71).toChar()
            }
            return charArray
        }

        // XORs every character with the key and a position-dependent value
        private fun decodeText(key: Int, charArray: CharArray): String {
            val length = charArray.size
            var i = 0
            loop@ while (true) {
                while (i < length) {
                    // The index selects one of seven values, so the pattern restarts every seven
                    // characters.
                    charArray[i] = (charArray[i].code xor (key xor when (i % 7) {
                        0 -> 54
                        1 -> 40
                        2 -> 39
                        3 -> 56
                        4 -> 109
                        5 -> 30
                        else -> 71
                    })).toChar()
                    i++
                }
                // Returns after a single pass of the outer loop; the result is the interned
                // canonical String.
                return String(charArray).intern()
            }
        }
    }
}
