/*
 * Holds a rename request with three strings, applicationName, oldName and newName. A bitmask
 * constructor fills them, and the companion write method passes them back out. Bits 1, 2 and 4
 * mark the three fields in that order, and a clear bit throws with an entry from the companion's
 * string table. The table is built once in the companion init, which walks length-prefixed chunks
 * in two parts and decodes each with decodeChars and then decodeString.
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Ht

@FA
@Fz("renameApplication")
class RenameApplication : RequestBase {
    val applicationName: String

    val oldName: String

    val newName: String

    constructor(
        seen1: Int,
        applicationName: String?,
        oldName: String?,
        newName: String?,
        serializationConstructorMarker: Ht?
    ) : super(seen1, null) {
        // For example, seen1 of 7 passes all three checks. A seen1 of 5 fails at oldName, because
        // bit 2 is clear.
        if ((seen1 and 1) == 0) {
            throw bm(strings[5])
        }
        // Each field is non-null only if its bit was set with a non-null value. Otherwise !!
        // throws.
        this.applicationName = applicationName!!
        if ((seen1 and 2) == 0) {
            throw bm(strings[0])
        }
        this.oldName = oldName!!
        if ((seen1 and 4) == 0) {
            throw bm(strings[4])
        }
        this.newName = newName!!
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as length-prefixed chunks in two parts, each with its own key
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 7
            var pos = -1
            var key = 76
            var lastPart = false
            // Each pass decodes the chunk after the length character at pos and then reads the
            // following length character. After the first part ends, the loop switches to chunk 4
            // and key 110 for the second part and breaks when that part ends.
            while (true) {
                pos++
                decoded[count++] = decodeString(key, decodeChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = source[pos].code
                    continue
                }
                if (lastPart) break
                source = ""
                length = source.length
                chunk = 4
                pos = -1
                key = 110
                lastPart = true
            }

            strings = decoded as Array<String>
        }

        @JvmStatic
        fun write(self: RenameApplication, output: Gl, serialDesc: FL): Unit {
            RequestBase.write(self, output, serialDesc)
            // Indices 0, 1 and 2 match bits 1, 2 and 4 checked by the constructor, after the base
            // fields from RequestBase.write.
            output.a(serialDesc, 0, self.applicationName)
            output.a(serialDesc, 1, self.oldName)
            output.a(serialDesc, 2, self.newName)
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only single-character strings take this xor with 24 before the per-position mask.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 24).toChar()
            }
            return cs
        }

        private fun decodeString(key: Int, s: CharArray): String {
            for (i in s.indices) {
                val c = s[i].code
                // The position mask, cycling every 7 characters, is xored with key before it is
                // applied. For example, with key 76 at index 0 the mask is 5 xor 76 = 73.
                val mask = when (i % 7) {
                    0 -> 5
                    1 -> 39
                    2 -> 49
                    3 -> 111
                    4 -> 62
                    5 -> 17
                    else -> 24
                } xor key
                s[i] = (c xor mask).toChar()
            }
            // Interning lets repeated decodes of equal text share one string.
            return String(s).intern()
        }
    }
}
