/*
 * Describes a version control root by its remote URL and kind, with Git as the default kind, and
 * decides whether two roots point at the same place. matches parses both URLs with RemoteUrlParser
 * and compares revision, branch, tag and path, with looser path rules that depend on kind and
 * revision. equals and hashCode compare only the raw URL and kind. The bitmask constructor and
 * write work with VcsRootSerializer. write skips the kind when it is Git, unless a check on the
 * output for that element says to write it.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
class VcsRoot constructor(private val remoteUrl: String, private val type: Kind2 = Kind2.Git) {
    /**
     * Roots of different kinds never match. Otherwise revision and branch must be equal, where
     * null equals null, before tags and then paths are compared.
     */
    fun matches(right: VcsRoot): Boolean {
        if (this.type != right.type) {
            return false
        }

        // Both URLs are parsed again on every call.
        val leftUrlParser = RemoteUrlParser(remoteUrl)
        val rightUrlParser = RemoteUrlParser(right.remoteUrl)

        if (leftUrlParser.revision == rightUrlParser.revision && leftUrlParser.branch == rightUrlParser.branch) {

            var leftTag = leftUrlParser.tag ?: ""
            if (!leftTag.endsWith("")) {
                leftTag += ""
            }


            var rightTag: String = rightUrlParser.tag ?: ""
            if (!rightTag.endsWith("")) {
                rightTag += ""
            }


            // For Git roots whose revision equals one table value, five characters are cut from a
            // tag that ends with its table suffix. Paths that still differ then match only if both
            // are in a fixed set.
            if (this.type == Kind2.Git && leftUrlParser.revision == strings[19]) {

                if (leftTag.endsWith(strings[3])) {
                    leftTag = leftTag.substring(0, leftTag.length - 5) + ""
                }

                if (rightTag.endsWith(strings[10])) {
                    rightTag = rightTag.substring(0, rightTag.length - 5) + ""
                }

                if (leftTag != rightTag) {
                    return false
                } else {
                    if (leftUrlParser.path != rightUrlParser.path) {
                        // The set includes "", so a URL with no path matches one whose path is
                        // strings[9], and two different listed paths also match each other.
                        val defaultPaths = setOf(strings[9], strings[14], strings[6], "")
                        return leftUrlParser.path in defaultPaths && rightUrlParser.path in defaultPaths
                    } else {
                        return true
                    }
                }

            } else {
                // Outside that case, tags must be equal. Paths must be equal, or one must be ""
                // while the other is strings[2] or strings[12]. The two checks make this hold in
                // either order.
                if (leftTag != rightTag) {
                    return false
                } else if (leftUrlParser.path != rightUrlParser.path) {
                    if (leftUrlParser.path == "" && (rightUrlParser.path == strings[2] || rightUrlParser.path == strings[12])) {
                        return true
                    }

                    if ((leftUrlParser.path == strings[2] || leftUrlParser.path == strings[12]) && rightUrlParser.path == "") {
                        return true
                    }

                    return false
                } else {
                    return true
                }
            }
        }

        // Reached when revision or branch differ.
        return false
    }

    override fun toString(): String = strings[18] + remoteUrl + strings[4] + type + ""

    /**
     * Uses the same two fields as equals, so equal roots share a hash.
     */
    override fun hashCode(): Int {
        var result = remoteUrl.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    /**
     * Compares the raw URLs, so two roots that matches accepts can still be unequal.
     */
    override fun equals(other: Any?): Boolean = this === other || (other is VcsRoot
            && this.remoteUrl == other.remoteUrl
            && this.type == other.type)

    /**
     * Bit 1 of seen1 means the URL was read and bit 2 means the kind was read. Without the URL it
     * throws bn. Without the kind it uses Git, so seen1 = 1 gives the decoded URL with kind Git.
     */
    constructor(seen1: Int,
                @Gr(value = "remote_url") remoteUrl: String?,
                @Gr(value = "type") type: Kind2?,
                serializationConstructorMarker: Il?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[7]) else remoteUrl as String,
        if ((seen1 and 2) != 0) type as Kind2 else Kind2.Git
    )

    companion object {

        // Strings are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        val default: VcsRoot = VcsRoot("")

        @JvmStatic
        fun write(self: VcsRoot, output: Hd, serialDesc: GD) {
            // Element 0, the URL, is always written.
            output.a(serialDesc, 0, self.remoteUrl)
            if (self.type != Kind2.Git || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, Kind2Serializer, self.type)
            }
        }

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(21)
            // Two blobs with different keys fill one 21-slot table, and the second starts at the
            // index the first returns.
            val next = unpackStrings("", 50, 106, decoded, 0)
            unpackStrings("", 10, 19, decoded, next)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Each entry is preceded by its length; the first length is given separately.
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                into[next++] = decodeString(key, prepareChars(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    return next
                }
                length = blob[offset].code
            }
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 109
                    1 -> 76
                    2 -> 119
                    3 -> 6
                    4 -> 67
                    5 -> 70
                    else -> 100
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
