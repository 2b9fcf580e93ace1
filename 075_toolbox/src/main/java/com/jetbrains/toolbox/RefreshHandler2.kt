/*
 * Handles a refresh request in two steps: it emits a packed notice on the router's messageSubject,
 * then asks the router's session manager to refresh. The notice is built from entries 0 and 1 of a
 * string table decoded once at companion initialization, with an empty third field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.bridge.TrayInterop

internal class RefreshHandler2(private val router: CommandRouter) : Function1<Unit, Unit> {

    override fun invoke(p1: Unit) {
        onRefresh(p1)
    }

    fun onRefresh(unit: Unit) {
        // The notice is emitted before refresh() runs, so subscribers have already received it if
        // refresh throws.
        router.messageSubject.emit(TrayInterop.packStrings(strings[0], strings[1], ""))
        router.getSessionManager().refresh()
    }

    companion object {
        private val strings: Array<String> = run {
            val ss = Array(3) { "" }
            var i = 0
            val s = ""
            val length = "".length
            // The first chunk length is 13, the code of '\r'; later lengths are read from the char
            // after each chunk.
            var c1 = '\r'
            var i1 = -1
            while (true) {
                i1++
                val decodeString: String = decodeString(116, toKeyChars(s.substring(i1, i1 + c1.code)))
                ss[i++] = decodeString
                i1 += c1.code
                if (i1 >= length) {
                    break
                }
                c1 = s[i1]
            }
            ss
        }

        private fun toKeyChars(s: String): CharArray {
            val toCharArray: CharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 0x6e).toChar()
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
                // With key 116, position 0 uses 75 xor 116 = 63, and positions 1 and 5 share the
                // mask 21 xor 116 = 97.
                cs[i2] = (cs[i2].code xor (when (i1 % 7) {
                    0 -> 75
                    1 -> 21
                    2 -> 28
                    3 -> 61
                    4 -> 23
                    5 -> 21
                    else -> 110
                } xor i)).toChar()
                i1++
            }
            return (String(s1) as java.lang.String).intern()
        }
    }
}
