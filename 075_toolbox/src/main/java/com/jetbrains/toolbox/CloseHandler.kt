/*
 * Emits a close notice on the router's message stream: each call packs two entries of a string
 * table, plus an empty third field, with TrayInterop.packStrings and emits the packed value on
 * messageSubject. The table is built once when the companion object initializes, so every call
 * reuses the same decoded entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.bridge.TrayInterop

internal class CloseHandler(private val router: CommandRouter) : Function1<Unit, Unit> {

    override fun invoke(p1: Unit) {
        onClose(p1)
    }

    fun onClose(unit: Unit) {
        // Entry 2 goes before entry 1 here, and the Unit argument adds nothing to the message.
        router.messageSubject.emit(TrayInterop.packStrings(strings[2], strings[1], ""))
    }

    companion object {
        private val strings: Array<String>

        init {
            val ss = Array(3) { "" }
            var i = 0
            val s = ""
            val length = "".length
            var c1 = '\u0002'
            var i1 = -1
            // c1 holds the length of the next chunk; after each chunk, the char at i1 gives the
            // length of the chunk after it, until i1 reaches the end.
            while (true) {
                i1++
                val decodeString: String = decodeString(98, toKeyChars(s.substring(i1, i1 + c1.code)))
                ss[i++] = decodeString
                i1 += c1.code
                if (i1 >= length) {
                    break
                }
                c1 = s[i1]
            }
            strings = ss
        }

        private fun toKeyChars(s: String): CharArray {
            val toCharArray: CharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                // A one-char chunk gets an extra XOR with 1 before the positional mask; the
                // position-6 mask here is also 1.
                toCharArray[0] = (toCharArray[0].code xor 1).toChar()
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
                // With key 98, position 0 uses 120 xor 98 = 26, and position 7 reuses that mask.
                cs[i2] = (cs[i2].code xor (when (i1 % 7) {
                    0 -> 120
                    1 -> 113
                    2 -> 55
                    3 -> 5
                    4 -> 18
                    5 -> 76
                    else -> 1
                } xor i)).toChar()
                i1++
            }
            return (String(s1) as java.lang.String).intern()
        }
    }
}
