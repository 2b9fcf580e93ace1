/*
 * Records a newly created object in the dispatcher's state under the second decoded key each time
 * it is invoked with Unit. The companion builds its key array once, at class initialization, by
 * splitting a packed string into chunks and xor-decoding each one. invoke only forwards to
 * onSetDefault, so both entry points behave the same.
 */
package com.jetbrains.toolbox

internal class DefaultValueHandler(private val dispatcher: CommandDispatcher) : (Unit) -> Unit {
    // region Xor codec for string obfuscation
    @Suppress("UNCHECKED_CAST")
    companion object {
        private val keys: kotlin.Array<kotlin.String>
        private fun toCharChunks(s: kotlin.String): kotlin.CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra xor with 46 here, before the per-position pass
            // in xorDecode.
            if (chars.size < 2) chars[0] = (chars[0].code xor 46).toChar()
            return chars
        }

        private fun xorDecode(i: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            for (j in 0 until chars.size) {
                // Each char is xored with the seed combined with a value picked by position modulo
                // 7, so the mask repeats every seven chars; for example, seed 63 at position 1
                // gives 63 xor 97 = 94.
                chars[j] = (chars[j].code xor (i xor when (j % 7) {
                    0 -> 115
                    1 -> 97
                    2 -> 52
                    3 -> 119
                    4 -> 9
                    5 -> 95
                    else -> 46
                })).toChar()
            }
            return String(chars).intern()
        }

        init {
            val decoded = arrayOfNulls<kotlin.String>(2)
            var index = 0
            val encoded = ""
            val length = "".length
            // The first chunk's length comes from this starting value; every later length is read
            // from the string itself.
            var chunkLength = 2
            var offset = -1
            // the length of each following chunk is stored in the character right after the previous one
            while (true) {
                offset++
                decoded[index++] = xorDecode(63, toCharChunks(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = encoded[offset].code
            }
            // The unchecked cast relies on the loop having filled every slot of the two-element
            // array.
            keys = decoded as kotlin.Array<kotlin.String>
        }
    }
    // endregion

    override fun invoke(p1: Unit) {
        onSetDefault(p1)
    }

    fun onSetDefault(unit: Unit) {
        // The write goes through the dispatcher's static helper, which takes the dispatcher as an
        // explicit argument.
        CommandDispatcher.addStateFor(dispatcher, keys[1], newObject())
    }
}
