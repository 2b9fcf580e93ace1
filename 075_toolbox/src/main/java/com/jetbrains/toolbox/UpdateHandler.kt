/*
 * Saves certificate details into router state: each CertificateInfo is converted with toJsonObject
 * and stored under entry 1 of a two-entry table through putState. The table is decoded once when
 * the companion initializes, by splitting an encoded source into chunks whose lengths are read
 * inline and then unmasking each chunk.
 */
package com.jetbrains.toolbox

internal class UpdateHandler(private val router: CommandRouter) : Function1<CertificateInfo, Unit> {

    override fun invoke(p1: CertificateInfo) {
        onUpdate(p1)
    }

    fun onUpdate(info: CertificateInfo) {
        // Only entry 1 is read here, and the stored value is built from info on each call.
        router.putState(strings[1], info.toJsonObject())
    }

    companion object {
        private val strings: Array<String>

        init {
            val ss: Array<String> = Array<String>(2) { "" }
            var i = 0
            val s = ""
            val length: Int = "".length
            // The first chunk is two chars long; each later length is the char that follows a
            // chunk.
            var c1: Char = '\u0002'
            var i1 = -1
            while (true) {
                i1++
                val decodeString: String = decodeString(91, toKeyChars(s.substring(i1, i1 + c1.code)))
                ss[i++] = decodeString
                i1 += c1.code
                if (i1 >= length) {
                    break
                }
                c1 = s.get(i1)
            }
            strings = ss
        }

        private fun toKeyChars(s: String): CharArray {
            val s1: CharArray = s.toCharArray()
            if (s1.size < 2) {
                // 0x27 equals the position-6 mask 39, and it is applied once more to one-char
                // chunks.
                s1[0] = (s1[0].code xor 0x27).toChar()
            }
            return s1
        }

        // XORs every char with the key and a mask that depends on its position
        private fun decodeString(i: Int, s1: CharArray): String {
            val length: Int = s1.size
            val cs: CharArray = s1
            var i1 = 0
            while (length > i1) {
                cs[i1] =
                        (cs[i1].code
                                xor (when (i1 % 7) {
                            // With key 91, position 0 uses 65 xor 91 = 26.
                            0 -> 65
                            1 -> 19
                            2 -> 56
                            3 -> 13
                            4 -> 47
                            5 -> 43
                            else -> 39
                        } xor i
                                )
                        ).toChar()
                i1++
            }
            // intern() lets equal decoded entries share one String instance.
            return (String(cs) as java.lang.String).intern()
        }
    }
}
