/*
 * Turns a change from one LocalFeedItem to another into a suspend function that takes an
 * ApplicationHandler, so the same notification can be delivered to whichever handler the caller
 * supplies. The three values are fixed at construction and reused on every invocation. The
 * companion derives a private text once, when the class initializes, through prepareChars and then
 * decodeText.
 */
package com.jetbrains.toolbox

internal class RollbackApplicationSuspendLambda(
    private val prevActual: LocalFeedItem,
    private val actualItem: LocalFeedItem,
    private val lifetime: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        // Arguments go in constructor order: the previous item, then the current item, then the
        // progress.
        handler.onApplicationChanged(prevActual, actualItem, lifetime)
    }

    companion object {
        private val stateErrorMessage =
            decodeText(
                91,
                prepareChars("")
            )

        // A single-character text gets one extra XOR before decoding
        private fun prepareChars(string: String): CharArray {
            val charArray = string.toCharArray()
            if (charArray.size < 2) {
                // The constant matches the table's entry for i % 7 == 6.
                charArray[0] = (charArray[0].code xor 79).toChar()
            }
            return charArray
        }

        // XORs every character with the key and a position-dependent value
        private fun decodeText(key: Int, charArray: CharArray): String {
            val length = charArray.size
            var i = 0
            loop@ while (true) {
                while (i < length) {
                    // The values cycle with period seven, and each character is replaced in place.
                    charArray[i] = (charArray[i].code xor (key xor when (i % 7) {
                        0 -> 6
                        1 -> 58
                        2 -> 114
                        3 -> 113
                        4 -> 95
                        5 -> 17
                        else -> 79
                    })).toChar()
                    i++
                }
                // The outer loop runs only once because of this return.
                return String(charArray).intern()
            }
        }
    }
}
