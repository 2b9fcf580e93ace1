/*
 * Stores a flag and a string in router state: the pair's first value goes under table entry 1 and
 * its second under entry 3, both inside an object saved with putState under entry 0. The
 * four-entry table is decoded once in the companion init, which walks two encoded blocks in turn
 * with different keys and resets its position counters when it switches from one to the other.
 */
package com.jetbrains.toolbox

internal class SaveSettingsHandler(private val router: CommandRouter) : Function1<Pair<Boolean, String>, Unit> {

    override fun invoke(p1: Pair<Boolean, String>) {
        saveSettings(p1)
    }

    fun saveSettings(x: Pair<Boolean, String>) {
        val booleanValue = x.first
        val s = x.second
        // Entries 1 and 3 name the fields of the stored object, and entry 0 names the state slot
        // it is saved under.
        router.putState(strings[0], objectOf(strings[1] to booleanValue, strings[3] to s))
    }

    companion object {
        private val strings: Array<String>

        // The table is stored in two encoded blocks: the first is decoded with key 16, the second with key 125
        init {
            val ss = Array(4) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c1 = 17.toChar()
            var i1 = -1
            outer@ while (true) {
                var i2 = 16
                i1++
                var s1 = s.substring(i1, i1 + c1.code)
                var i3 = -1
                while (true) {
                    val s2 = decodeString(i2, toKeyChars(s1))
                    // i3 stays -1 for chunks of the first block, and each of those returns to the
                    // outer loop, which resets the key to 16; after the switch i3 becomes 0, and
                    // every later chunk loops here with key 125.
                    if (i3 == 0) {
                        ss[i++] = s2
                        i1 += c1.code
                        if (i1 >= length) {
                            break@outer
                        }
                        c1 = s[i1]
                    } else {
                        ss[i++] = s2
                        i1 += c1.code
                        if (i1 < length) {
                            c1 = s[i1]
                            continue@outer
                        }
                        // The first block is used up: the source, its length and the first chunk
                        // length (36) are replaced, and i1 is set to -1 so that the increment
                        // below starts it at 0.
                        s = ""
                        length = "".length
                        c1 = 36.toChar()
                        i1 = -1
                    }
                    i2 = 125
                    i1++
                    s1 = s.substring(i1, i1 + c1.code)
                    i3 = 0
                }
            }
            strings = ss
        }

        private fun toKeyChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // One-char chunks are XORed with 0xb, the same value as the position-6 mask 11.
                cs[0] = (cs[0].code xor 0xb).toChar()
            }
            return cs
        }

        // XORs every char with the key and a mask that depends on its position
        private fun decodeString(i: Int, s1: CharArray): String {
            val length: Int = s1.size
            var i1 = 0
            while (length > i1) {
                val cs = s1
                val i2 = i1
                // With key 16, position 0 uses 19 xor 16 = 3; with key 125 it uses 19 xor 125 =
                // 110.
                cs[i2] = (cs[i2].code xor (when (i1 % 7) {
                    0 -> 19
                    1 -> 38
                    2 -> 40
                    3 -> 9
                    4 -> 54
                    5 -> 36
                    else -> 11
                } xor i)).toChar()
                i1++
            }
            return (String(s1) as java.lang.String).intern()
        }
    }
}
