/*
 * Describes a version-control repository by its remote URL and connection type, defaulting to Git.
 * isSameRepository parses both URLs with RemoteUrlParser and requires equal type, host, port and
 * path. It allows certain user names to differ, using pooled sets, and for Git on one pooled host
 * it trims a five-character path suffix first. The companion fills its string pool before building
 * DEFAULT and writes fields for the serializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class VcsRepository(
    @Gp("remote_url") val remoteUrl: String,
    @Gp("type") val type: ConnectionMode2 = ConnectionMode2.Git
) {
    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Bit 0 of seen1 marks remoteUrl as present; if it is absent this throws bn with a pooled
     * message. Bit 1 marks type; if it is absent, type falls back to Git, so seen1 = 1 keeps the
     * URL and uses Git.
     */
    constructor(
        seen1: Int,
        remoteUrl: String?,
        type: ConnectionMode2?,
        serializationConstructorMarker: Ij?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(strings[2]) else remoteUrl as String,
        if ((seen1 and 2) != 0) type as ConnectionMode2 else ConnectionMode2.Git
    )

    fun isSameRepository(
        right: VcsRepository
    ): Boolean {
        // A type mismatch returns before any URL parsing.
        if (type != right.type) return false

        val leftUrl = RemoteUrlParser(remoteUrl)
        val rightUrl = RemoteUrlParser(right.remoteUrl)

        // Null hosts or ports compare equal, so two URLs that both fail to parse can pass this
        // check.
        if (leftUrl.host != rightUrl.host || leftUrl.port != rightUrl.port) return false

        var leftPath = leftUrl.path ?: ""
        if (!leftPath.endsWith("")) {
            leftPath += ""
        }
        var rightPath = rightUrl.path ?: ""
        if (!rightPath.endsWith("")) {
            rightPath += ""
        }
        if (type == ConnectionMode2.Git && leftUrl.host == strings[19]) {
            if (leftPath.endsWith(strings[10])) {
                // This drops the last five characters, so a 12-character path keeps its first 7.
                leftPath = leftPath.substring(0, leftPath.length - 5) + ""
            }
            if (rightPath.endsWith(strings[1])) {
                rightPath = rightPath.substring(0, rightPath.length - 5) + ""
            }
            return if (leftPath != rightPath) false
            else if (leftUrl.user != rightUrl.user) {
                // Differing users still match here only when both are in this set.
                val daggerModes = setOf(strings[3], strings[18], strings[5], "")
                return daggerModes.contains(leftUrl.user) && daggerModes.contains(rightUrl.user)
            } else true
        }

        if (leftPath != rightPath) return false

        // Outside the special Git host, differing users match only when one is empty and the other
        // is one of two pooled names.
        return if (leftUrl.user != rightUrl.user) {
            (leftUrl.user == "" && (rightUrl.user == strings[14] || rightUrl.user == strings[16]))
                    || ((leftUrl.user == strings[14] || leftUrl.user == strings[16])
                    && rightUrl.user == "")
        } else true
    }

    override fun toString(): String = strings[7] + remoteUrl + strings[6] + type + ""

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(21).also { pool ->
            val count = readStrings("", 53, 111, pool, 0)
            // The second blob continues at the slot count returned by the first, so together they
            // fill the 21-slot pool in order.
            readStrings("", 10, 101, pool, count)
        } as Array<String>

        /**
         * Companion initializers run in order, so strings is already filled when this instance is
         * built.
         */
        private val DEFAULT: VcsRepository = VcsRepository("")

        @JvmStatic
        fun getDefault(): VcsRepository = DEFAULT

        @JvmStatic
        fun write(self: VcsRepository, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, self.remoteUrl)
            // The URL is always written, but type is written only when it is not Git or when
            // output.a(serialDesc, 1) returns true.
            if (self.type != ConnectionMode2.Git || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, ConnectionMode2Serializer, self.type)
            }
        }

        // Splits a blob of length-prefixed encoded chunks into the pool, starting at [start]
        private fun readStrings(blob: String, firstLength: Int, key: Int, pool: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var index = -1
            while (true) {
                index++
                pool[count++] = decode(key, mask(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= blob.length) {
                    return count
                }
                chunkLength = blob[index].code
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // The extra XOR here uses 0x71, so pools cannot be shared across classes.
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 79
                    1 -> 16
                    2 -> 94
                    3 -> 106
                    4 -> 121
                    5 -> 19
                    else -> 113
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
