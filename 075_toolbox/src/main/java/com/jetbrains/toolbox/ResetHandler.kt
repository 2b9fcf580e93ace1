/*
 * Resets one slot of router state: each call stores the result of buildObject() under the first
 * entry of a two-entry string table through router.putState. The companion init block decodes the
 * table once by splitting an encoded source into chunks and unmasking each chunk.
 */
package com.jetbrains.toolbox

internal class ResetHandler(private val router: CommandRouter) : Function1<Unit, Unit> {

    override fun invoke(p1: Unit) {
        onReset(p1)
    }

    fun onReset(unit: Unit) {
        // buildObject() is called on each reset, and only entry 0 of the table is read here.
        router.putState(strings[0], buildObject())
    }

    companion object {
        private val strings: Array<String>

        init {
            val ss = Array(2) { "" }
            var i = 0
            val s = ""
            val length = "".length
            var c1 = '\r'
            var i1 = -1
            while (true) {
                i1++
                val decodeString: String = decodeString(59, toKeyChars(s.substring(i1, i1 + c1.code)))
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
            // A single-char chunk is XORed with 0x1f first, which matches the mask used at
            // position 6.
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 0x1f).toChar()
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
                // With key 59, position 0 uses 104 xor 59 = 83.
                cs[i2] = (cs[i2].code xor (when (i1 % 7) {
                    0 -> 104
                    1 -> 24
                    2 -> 5
                    3 -> 58
                    4 -> 105
                    5 -> 50
                    else -> 31
                } xor i)).toChar()
                i1++
            }
            return (String(s1) as java.lang.String).intern()
        }
    }
}
