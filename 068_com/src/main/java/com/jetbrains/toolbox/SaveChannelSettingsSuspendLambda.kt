/*
 * Delivers a refresh of one LocalFeedItem to an ApplicationHandler as a suspend function, letting
 * the caller choose the handler when it runs the action. The item is captured once and reused on
 * every call. The companion computes a private text at class initialization by preparing a
 * character array and XOR-transforming it with key 82.
 */
package com.jetbrains.toolbox

internal class SaveChannelSettingsSuspendLambda(
    private val localItem: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        // Only the captured item is forwarded; the handler decides what refreshing means.
        handler.onApplicationRefresh(localItem)
    }

    companion object {
        private val stateErrorMessage =
            decodeText(
                82,
                prepareChars(
                    ""
                )
            )

        // A single-character text gets one extra XOR before decoding
        private fun prepareChars(string: String): CharArray {
            val charArray = string.toCharArray()
            if (charArray.size < 2) {
                // Equal to the value the table uses where i % 7 is 6.
                charArray[0] = (charArray[0].code xor 66).toChar()
            }
            return charArray
        }

        // XORs every character with the key and a position-dependent value
        private fun decodeText(key: Int, charArray: CharArray): String {
            val length = charArray.size
            var i = 0
            loop@ while (true) {
                while (i < length) {
                    // Characters are rewritten in place, so prepareChars' array and the decoded
                    // array are the same object.
                    charArray[i] = (charArray[i].code xor (key xor when (i % 7) {
                        0 -> 119
                        1 -> 21
                        2 -> 32
                        3 -> 22
                        4 -> 81
                        5 -> 114
                        else -> 66
                    })).toChar()
                    i++
                }
                // The single return exits after one pass and interns the String.
                return String(charArray).intern()
            }
        }
    }
}
