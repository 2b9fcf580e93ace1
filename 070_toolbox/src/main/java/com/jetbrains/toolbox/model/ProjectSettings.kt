/*
 * Holds three settings with defaults and supplies what a serializer needs: a constructor that
 * fills unseen fields from a presence bit mask, a write routine that emits fields in index order
 * 0, 1, 2, and a string table built when the companion loads, which toString reads. Bits 1, 2 and
 * 4 in the mask match field indexes 0, 1 and 2 in write, so adding or reordering a field means
 * changing both places together.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il

/**
 * The defaults are an empty name, an empty file name and true for the flag; write compares each
 * field against these same values, so changing a default means changing the matching test in
 * write.
 */
@Gs
data class ProjectSettings(
    val name: String = "",
    @Gr("recent_projects_filename") val recentProjectsFilename: String = "",
    @Gr("show_single_project") val showSingleProject: Boolean = true,
) {
    // Used by the deserializer; fields whose bit is not set in seen1 take their defaults.
    constructor(
        seen1: Int,
        name: String?,
        recentProjectsFilename: String?,
        showSingleProject: Boolean,
        serializationConstructorMarker: Il?,
    ) : this(
        if ((seen1 and 1) != 0) name ?: "" else "",
        if ((seen1 and 2) != 0) recentProjectsFilename ?: "" else "",
        if ((seen1 and 4) != 0) showSingleProject else true,
    )

    /**
     * Table entries 3, 4 and 0 are placed between the field values; these indexes only hold if the
     * table keeps the layout that the two decodeSegments calls produce.
     */
    override fun toString(): String = StringBuilder().append(strings[3]).append(name).append(strings[4]).append(recentProjectsFilename).append(strings[0]).append(showSingleProject).append("").toString()

    companion object {
        // The two calls append in order, so all segments from the first blob come before those of
        // the second, and every index used in toString depends on that order.
        private val strings: Array<String> = ArrayList<String>(8).also {
            decodeSegments("", 20, 86, it)
            decodeSegments("", 22, 93, it)
        }.toTypedArray()

        @JvmStatic
        public fun write(self: ProjectSettings, output: Hd, serialDesc: GD) {
            // A non-empty name is always written; an empty one, the default, is written only when
            // the per-field check returns true, and a reader that gets nothing falls back to ""
            // through the bitmask constructor.
            if (!(self.name == "")) {
                output.a(serialDesc, 0, self.name)
            } else {
                if (output.a(serialDesc, 0)) {
                    output.a(serialDesc, 0, self.name)
                }
            }

            if (!(self.recentProjectsFilename == "")) {
                output.a(serialDesc, 1, self.recentProjectsFilename)
            } else {
                if (output.a(serialDesc, 1)) {
                    output.a(serialDesc, 1, self.recentProjectsFilename)
                }
            }

            // Here the default is true, so a false flag is always written and true only when the
            // check passes.
            if (!(self.showSingleProject)) {
                output.a(serialDesc, 2, self.showSingleProject)
            } else {
                if (output.a(serialDesc, 2)) {
                    output.a(serialDesc, 2, self.showSingleProject)
                }
            }

        }

        // Splits an encoded table into length-prefixed segments and decodes each with the given key.
        private fun decodeSegments(blob: String, firstLength: Int, key: Int, target: MutableList<String>) {
            // The first segment's length comes from firstLength, and each later one is preceded by
            // a char whose code is its length; with firstLength 2 on a 5-char blob, chars 0–1 form
            // a segment, char 2 gives length 2 for chars 3–4, and offset 5 ends the loop.
            var length = firstLength
            var offset = 0
            while (true) {
                target.add(decodeString(key, toXorChars(blob.substring(offset, offset + length))))
                offset += length
                if (offset >= blob.length) return
                length = blob[offset].code
                offset++
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-char segment is xored once more with 0x26 before decodeString runs.
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x26).toChar()
            }
            return chars
        }

        private fun decodeString(i: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                // The mask cycles every 7 chars: at idx 8, 8 % 7 is 1, so the char is xored with i
                // xor 0x45.
                val xorKey = i xor when (idx % 7) {
                    0 -> 0x51
                    1 -> 0x45
                    2 -> 0x4c
                    3 -> 0x73
                    4 -> 0x33
                    5 -> 0x1a
                    else -> 0x26
                }
                chars[idx] = chars[idx].code.xor(xorKey).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
