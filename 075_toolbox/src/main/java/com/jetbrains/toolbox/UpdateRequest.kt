/*
 * UpdateRequest bundles an AppVersion with a label and a PatchMode, whose defaults let callers
 * pass only the version. The PatchMode default is PatchMode.NO_PATCHES. Its companion decodes a
 * three-entry string table from a single length-prefixed source when the companion is initialized.
 */
package com.jetbrains.toolbox

class UpdateRequest(
    val appVersion: AppVersion,
    val label: String = "",
    val patchMode: PatchMode = PatchMode.NO_PATCHES,
    atomic: Boolean = true
) {
    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x18).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = chars[i].code.xor(when(i % 7) {
                    0 -> 0x73
                    1 -> 0x14
                    2 -> 0x5e
                    3 -> 0x6b
                    4 -> 0x48
                    5 -> 0x2b
                    else -> 0x18
                } xor key).toChar()
            }
            return String(chars).intern()
        }

        // Decoded string table; each segment is prefixed by its length
        private val strings = run {
            val N = 3
            val result = Array<String?>(N) { null }
            var i = 0
            var s = ""
            var p = -1
            var j = s.length
            var e = 11
            // The first segment length is fixed at 11, and each later length is the char code
            // stored right after the previous segment; every segment is decoded with key 8.
            while (true) {
                val t = ++p
                val s0 = s.substring(t, t + e)
                val s1 = decode(8, toXorChars(s0))
                result[i++] = s1
                p += e
                if (p >= j) break
                e = s[p].code
            }
            result
        }

    }
}
