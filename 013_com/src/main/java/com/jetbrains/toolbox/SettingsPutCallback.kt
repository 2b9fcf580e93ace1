/*
 * Given a Zga document, passes the captured key to Zhy.Za and casts the result to ZgR. That node,
 * together with a decoded name, then goes to Za on the properties that ScriptManager.propertiesOf
 * returns for the manager and that document. The decoded string table is built once in the
 * companion initializer, before any call can read it.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga
import com.Zc.Za.Zc.Zl.Zhy
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class SettingsPutCallback(private val manager: ScriptManager, val key: String) : Lambda<Unit>(1), Function1<Zga, Unit> {
    override operator fun invoke(document: Zga) {
        // The cast is checked only at run time. A result of any other type throws
        // ClassCastException before propertiesOf is called.
        val node = Zhy.Za(key) as ZgR
        ScriptManager.propertiesOf(manager, document).Za(strings[1], node)
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the encoded string table chunk by chunk.
            val bucket = arrayOfNulls<String>(2)
            var overflow = 0
            val raw = ""
            var worker = 4
            var terminator = -1
            // The first chunk has 4 characters. Each later chunk's length is the character just
            // after the previous chunk, which terminator++ then skips.
            while (true) {
                terminator++
                bucket[overflow++] = decodeString(97, toXorChars(raw.substring(terminator, terminator + worker)))
                terminator += worker
                if (terminator >= raw.length) {
                    break
                }
                worker = raw[terminator].code
            }
            strings = bucket as Array<String>
        }

        @JvmStatic
        private fun `toXorChars`(message: String): CharArray {
            val result = message.toCharArray()
            // Only input shorter than two characters gets this extra xor with 3 on its first
            // character.
            if (result.size < 2) {
                result[0] = result[0].code.xor(3).toChar()
            }
            return result
        }

        @JvmStatic
        private fun decodeString(seed: Int, chars: CharArray): String {
            // For example, index 3 gives key 91, and with seed 97 the mask is 97 xor 91 = 58.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 114
                    1 -> 124
                    2 -> 25
                    3 -> 91
                    4 -> 32
                    5 -> 83
                    else -> 3
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
