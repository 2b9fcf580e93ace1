/*
 * On each Unit invocation, first sends a text message built from the second and third decoded
 * keys, then asks the window controller to refresh, in that order. Three keys are decoded once in
 * the companion with seed 78, from a packed string whose chunk lengths are stored inline.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.TrayHelper

internal class RefreshHandler(private val dispatcher: CommandDispatcher) : (Unit) -> Unit {
    // region Xor codec for string obfuscation
    @Suppress("UNCHECKED_CAST")
    companion object {
        private val keys: kotlin.Array<kotlin.String>
        private fun toCharChunks(s: kotlin.String): kotlin.CharArray {
            val chars = s.toCharArray()
            // Lone chars get an extra xor with 49.
            if (chars.size < 2) chars[0] = (chars[0].code xor 49).toChar()
            return chars
        }

        private fun xorDecode(i: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            for (j in 0 until chars.size) {
                // The mask for position 5 is 78 xor 105 = 39, and positions wrap every seven.
                chars[j] = (chars[j].code xor (i xor when (j % 7) {
                    0 -> 124
                    1 -> 97
                    2 -> 56
                    3 -> 15
                    4 -> 39
                    5 -> 105
                    else -> 49
                })).toChar()
            }
            return String(chars).intern()
        }

        init {
            val decoded = arrayOfNulls<kotlin.String>(3)
            var index = 0
            val encoded = ""
            val length = "".length
            // The initial chunk length is 2; later lengths come from the string itself.
            var chunkLength = 2
            var offset = -1
            // the length of each following chunk is stored in the character right after the previous one
            while (true) {
                offset++
                decoded[index++] = xorDecode(78, toCharChunks(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = encoded[offset].code
            }
            keys = decoded as kotlin.Array<kotlin.String>
        }
    }
    // endregion

    override fun invoke(p1: Unit) {
        onRefresh(p1)
    }

    fun onRefresh(unit: Unit) {
        // The message goes out before the refresh, with an empty final argument.
        dispatcher.messageSubject.send(TrayHelper.buildTextMessage(keys[1], keys[2], ""))
        // The window controller is fetched from the dispatcher on each call, not kept in this
        // class.
        CommandDispatcher.getWindowController(dispatcher).refresh()
    }
}
