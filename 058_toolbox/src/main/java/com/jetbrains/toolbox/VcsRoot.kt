/*
 * Describes a version-control root by URL and VCS type, and decides whether two roots point at the
 * same repository. matches parses both URLs with ReleaseInfoParser and compares the parsed pieces
 * step by step, with looser checksum and title rules for one Git description. equals and hashCode
 * compare only the raw URL and type. The companion builds a string table once at class load, and
 * matches and toString index into it. toRepository hands the root to a FieldWriter for JSON
 * output.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class VcsRoot(val url: String, val vcsType: VcsType = VcsType.Git) {
    /**
     * Compares the parsed URLs of both roots; some differing titles still count as a match.
     */
    fun matches(other: VcsRoot): Boolean {
        // Roots of different VCS types never match, so their URLs are not parsed at all.
        if (vcsType != other.vcsType) {
            return false
        }

        // Each URL is parsed separately, and the description and parsed url must agree exactly
        // before checksums and titles are looked at.
        val thisParser = ReleaseInfoParser(url)
        val otherParser = ReleaseInfoParser(other.url)
        if (thisParser.description != otherParser.description) {
            return false
        }
        if (thisParser.url != otherParser.url) {
            return false
        }

        // A null checksum counts as empty, so a missing checksum matches another missing or empty
        // one.
        val checksum = thisParser.checksum ?: ""
        val thisChecksum = if (checksum.endsWith("")) checksum else checksum + ""
        val otherC = otherParser.checksum ?: ""
        val otherChecksum = if (otherC.endsWith("")) otherC else otherC + ""

        // For Git roots with this one description, a checksum that ends with a table entry has its
        // last five characters dropped before the comparison.
        if (vcsType == VcsType.Git && thisParser.description == STRINGS[3]) {
            val thisCheck =
                if (thisChecksum.endsWith(STRINGS[16])) thisChecksum.substring(0,
                        thisChecksum.length - 5) +
                        "" else thisChecksum
            val otherCheck =
                if (otherChecksum.endsWith(STRINGS[8])) otherChecksum.substring(0,
                        otherChecksum.length - 5) +
                        "" else otherChecksum
            if (thisCheck != otherCheck) {
                return false
            }
            // In this case, differing titles match only when both are in the set, which includes
            // the empty title.
            if (thisParser.title != otherParser.title) {
                val interchangeableTitles = setOf(STRINGS[13], STRINGS[6], STRINGS[15], "")
                return interchangeableTitles.contains(thisParser.title) &&
                        interchangeableTitles.contains(otherParser.title)
            }
            return true
        }

        if (thisChecksum != otherChecksum) {
            return false
        }

        // Outside that Git case the title rule is narrower: an empty title matches only either of
        // two table entries, in either order, and any other difference fails.
        if (thisParser.title != otherParser.title) {
            if (thisParser.title == "" && (otherParser.title == STRINGS[0] || otherParser.title == STRINGS[14])) {
                return true
            }
            if (thisParser.title == STRINGS[0] || thisParser.title == STRINGS[14]) {
                if (otherParser.title == "") {
                    return true
                }
            }
            return false
        }

        return true
    }

    override fun toString(): String {
        return "${STRINGS[2]}$url${STRINGS[12]}$vcsType" + ""
    }

    /**
     * Hashing and equality use the raw url, so two roots that matches treats as the same can still
     * be unequal and land in different hash buckets.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + vcsType.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VcsRoot) return false

        if (url != other.url) return false
        if (vcsType != other.vcsType) return false

        return true
    }

    /**
     * Serialises the root by wrapping it in a FieldWriter and building the object through
     * JsonHelper.
     */
    fun toRepository(): fR {
        return JsonHelper.buildObject(FieldWriter(this))
    }

    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        val default: VcsRoot = VcsRoot("")

        // Decodes the string table: two encoded blocks of length-prefixed chunks, each with its own key
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var position = -1
            var key = 46
            var secondBlock = false
            while (true) {
                // Steps over the length character that comes before each chunk; starting at -1
                // makes the first chunk begin at index 0.
                position++
                result[count++] = s(key, data.substring(position, position + chunk))
                position += chunk
                if (position < length) {
                    chunk = data[position].toInt()
                    continue
                }
                // When the first block runs out, the second block is loaded with its own chunk
                // size and key, and the loop ends once that block is used up too.
                if (secondBlock) break
                data = ""
                length = data.length
                chunk = 3
                position = -1
                key = 80
                secondBlock = true
            }
            // The cast assumes that all 17 slots were filled.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun s(key: Int, encoded: String): String {

            // Each character is XORed with the key combined with a value from a seven-step cycle
            // chosen by position, and a one-character input is XORed once more before that.
            val cb = encoded.toCharArray()
            if (cb.size < 2) cb[0] = (cb[0].toInt() xor 'a'.toInt()).toChar()
            for (i in cb.indices) {
                cb[i] = (cb[i].toInt() xor (
                        key xor when (i % 7) {
                    0 -> 46
                    1 -> 66
                    2 -> 106
                    3 -> 112
                    4 -> 92
                    5 -> 127
                    else -> 97
                })).toChar()
            }
            return String(cb).intern()
        }
    }
}
