/*
 * Holds a title, a recent-projects filename and a single-project flag as a serializable value with
 * defaults of empty, empty and true. The synthetic constructor rebuilds an instance from a seen1
 * bit mask. writeSelf emits the fields in the matching order, so bits 1, 2 and 4 pair with indices
 * 0, 1 and 2. Equality and hashing cover all three fields. toString interleaves the fields with
 * entries from a string table that the companion decodes once in its init block.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker

@Serializable
class RecentProjectsConfig constructor(title: String = "", recentProjectsFilename: String = "", showSingleProject: Boolean = true) {
    val title: String = title
    /**
     * This field is serialized under the snake_case key given here rather than its property name,
     * and showSingleProject below works the same way.
     */
    @SerialName("recent_projects_filename")
    val recentProjectsFilename: String = recentProjectsFilename
    @SerialName("show_single_project")
    val showSingleProject: Boolean = showSingleProject

    // with a guard every field keeps its default
    @Deprecated(
            message = "This synthesized declaration should not be used directly",
            replaceWith = ReplaceWith(expression = ""),
            level = DeprecationLevel.HIDDEN
    )
    /**
     * Example without a guard: seen1 = 5 sets bits 1 and 4, so title and showSingleProject come
     * from the arguments while recentProjectsFilename falls back to an empty string.
     */
    constructor(
            seen1: Int,
            title: String?,
            recentProjectsFilename: String?,
            showSingleProject: Boolean,
            serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
            if ((seen1 and 1) != 0 && AppManifest.getGuard() == null) title as String else "",
            if ((seen1 and 2) != 0 && AppManifest.getGuard() == null) recentProjectsFilename as String else "",
            if ((seen1 and 4) != 0 && AppManifest.getGuard() == null) showSingleProject else true
    )

    override fun toString(): String {
        // Places table slots 5, 7 and 4, in that order, before the three field values, with the
        // flag printed as true or false.
        return strings[5] + title + strings[7] + recentProjectsFilename + strings[4] + showSingleProject + ""
    }

    override fun hashCode(): Int {
        // The result is (h(title) * 31 + h(filename)) * 31 + flag, with flag 1 for true and 0 for
        // false, so configs that are equal under equals share a hash.
        var res = if(title != null) title.hashCode() else 0
        res = res * 31 + (if (recentProjectsFilename != null) recentProjectsFilename.hashCode() else 0)
        res = res * 31 + (if (showSingleProject) 1 else 0)
        return res
    }

    override fun equals(other: Any?): Boolean {
        // Identity returns early; otherwise only another RecentProjectsConfig with all three
        // fields equal matches.
        if (this as Any? === other) return true
        if (other !is com.jetbrains.toolbox.serialization.RecentProjectsConfig) return false
        val otherConfig = other as com.jetbrains.toolbox.serialization.RecentProjectsConfig
        return this.title == otherConfig.title && this.recentProjectsFilename ==
                otherConfig.recentProjectsFilename && this.showSingleProject ==
                otherConfig.showSingleProject
    }

    companion object {
        private val strings: Array<String>

        @JvmStatic
        fun writeSelf(self: com.jetbrains.toolbox.serialization.RecentProjectsConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Each field is written when it differs from its default or when output.a(serialDesc,
            // index) returns true. The synthetic constructor supplies the same defaults whenever
            // the matching seen1 bit is clear.
            if (self.title != "" || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.title)
            }
            if (self.recentProjectsFilename != "" || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.recentProjectsFilename)
            }
            // The flag defaults to true, so false is always written and true only when output.a
            // returns true.
            if (!self.showSingleProject || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.showSingleProject)
            }
        }

        private fun toXorChars(str: String): CharArray {
            val res: CharArray = str.toCharArray()
            if (res.size < 2) {
                // Single-character inputs first get their only char XORed with 89.
                res[0] = (89 xor res[0].code).toChar()
            }
            return res
        }

        private fun decryptString(key: Int, encoded: CharArray): String {
            var i: Int
            i = 0
            val stringLen: Int = encoded.size
            while (i < stringLen) {
                val prevChar: Char = encoded[i]
                var keyChar: Int
                // The key cycles with period 7 by position, so position 7 maps back to 0 and uses
                // 119, combined with key.
                keyChar = when (i % 7) {
                    0 -> 119
                    1 -> 3
                    2 -> 63
                    3 -> 58
                    4 -> 13
                    5 -> 107
                    else -> 89
                }
                encoded[i] = (prevChar.code xor (key xor keyChar)).toChar()
                ++i
            }
            return String(encoded).intern()
        }

        init {
            // decodes the string table used by toString
            val strings: Array<String> = Array<String>(8) { "" }
            var p = 0
            var s = ""
            var sLen = s.length
            // The first segment is 6 chars decoded with XOR key 119, and each later length is the
            // char at the end of the previous segment. The second source starts with length 22 and
            // XOR key 73, and the walk fills up to eight slots.
            var key = 6
            var f = -1

            outer@ while (true) {
                var xorKey = 119
                f++
                var str = s.substring(f, f + key)
                var phase = -1

                while (true) {
                    val value = decryptString(xorKey, toXorChars(str))
                    if (phase == 0) {
                        strings[p++] = value
                        f += key
                        if (f >= sLen) {
                            break@outer
                        }
                        key = s[f].code
                    } else {
                        strings[p++] = value
                        f += key
                        if (f < sLen) {
                            key = s[f].code
                            continue@outer
                        }
                        s = ""
                        sLen = s.length
                        key = 22
                        f = -1
                    }
                    xorKey = 73
                    f++
                    str = s.substring(f, f + key)
                    phase = 0
                }
            }

            this.strings = strings
        }
    }
}
