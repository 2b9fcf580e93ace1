/*
 * Reacts to a Unit callback by passing the first entry of a string table to W7.i.b and then
 * calling sendStartupEvent on the ToolActionLogger. The table is built once, in the companion
 * initializer: each chunk of the encoded text is turned into chars, XOR-decoded with seed 115 and
 * interned.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ToolActionLogger
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class ReloadHandler(private val updater: ToolActionLogger) : Lambda<Unit>(1), (Unit) -> Unit {

    override fun invoke(p1: Unit) {
        reload(p1)
    }


    fun reload(value: Unit) {
        W7.i.b(strings[0])
        updater.sendStartupEvent()
    }

    companion object {
        // String table decoded once on class load from length-prefixed chunks.
        private val strings: Array<String?>

        init {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk's length comes from this constant. Every later chunk length is read
            // from the character just after the previous chunk.
            var chunkLength = '\r'
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = encoded.substring(offset, offset + chunkLength.code).toXorChars().xorDecode(115)
                offset += chunkLength.code
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset]
            }
            strings = decoded
        }

        private fun String.toXorChars(): CharArray {
            val chars = this.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x1c before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun CharArray.xorDecode(seed: Int): String {
            for (i in indices) {
                // The key repeats every seven positions and is XORed with the seed, so position 8
                // reuses the key of position 1.
                val key = when (i % 7) {
                    0 -> 43
                    1 -> 4
                    2 -> 42
                    3 -> 127
                    4 -> 25
                    5 -> 54
                    else -> 28
                }
                this[i] = (this[i].code xor (seed xor key)).toChar()
            }
            return String(this).intern()
        }
    }
}
