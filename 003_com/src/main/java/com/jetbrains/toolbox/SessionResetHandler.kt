/*
 * Adds a state entry to the command dispatcher, named from a companion messages table and holding
 * the value from objectOf(). It then saves the dispatcher's app state. The messages table is built
 * once from length-prefixed segments decoded with a position-based XOR.
 */
package com.jetbrains.toolbox

internal class SessionResetHandler(
    private val dispatcher: CommandDispatcher,
) : (ProductInfo2) -> Unit {
    override operator fun invoke(p1: ProductInfo2) {
        resetSession(p1)
    }

    fun resetSession(info: ProductInfo2) {
        dispatcher.addState(messages[2], objectOf())
        // save runs only after addState returns, so an exception from addState means nothing is
        // saved.
        dispatcher.appState.save()
    }

    companion object {
        /**
         * Fills three entries. The first segment is 9 chars long. Each later segment's length is
         * the code of the char just before it, which index++ skips.
         */
        private val messages: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = 9
            var index = -1
            while (true) {
                index++
                decoded[count++] = decode(71, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                chunkLength = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char segment gets this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask is picked by position modulo 7, so position 10 reuses the mask for
                // position 3. Each char is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 62
                    1 -> 57
                    2 -> 10
                    3 -> 118
                    4 -> 112
                    5 -> 18
                    else -> 103
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
