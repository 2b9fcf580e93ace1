/*
 * Turns a ProjectEntry into a Settings callback that removes matching settings for that entry. Its
 * string table is built once in the companion and shared by every instance.
 */
package com.jetbrains.toolbox

class MenuAction(private val entry: ProjectEntry): (Settings)-> Unit {

    override fun invoke(p1: Settings) {
        applyTo(p1)
    }
    /**
     * Passes the entry's key and label through unchanged. The third argument is table entry 0 for
     * external entries and entry 2 otherwise, so changing the table order changes which entries
     * are removed.
     */
    fun applyTo(settings: Settings) {
        settings.removeMatching(entry.key, entry.label, if (entry.isExternal) strings[0] else strings[2])
    }

    private companion object {
        val strings: Array<String> = buildStrings()

        // Decodes the length-prefixed string table.
        private fun buildStrings(): Array<String> {
            val ss = arrayOfNulls<String>(3)
            var i = 0
            val s = ""
            val length = s.length
            var c = 6
            var i1 = -1
            while (true) {
                i1++
                ss[i++] = decode(111, s.substring(i1, i1 + c))
                i1 += c
                if (i1 >= length) {
                    break
                }
                c = s[i1].code
            }
            return ss.requireNoNulls()
        }

        /**
         * Each character is XORed with key xor a mask chosen by its index mod 7. Single-character
         * inputs get an extra XOR with 0x5d first. The result is interned.
         */
        private fun decode(key: Int, s: String): String {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x5d).toChar()
            }
            for (n in cs.indices) {
                val mask = when (n % 7) {
                    0 -> 17
                    1 -> 96
                    2 -> 97
                    3 -> 112
                    4 -> 9
                    5 -> 41
                    else -> 93
                }
                cs[n] = (cs[n].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
