/*
 * Holds a repository's remote URL and VCS type as a serializable value, and compares specs in two
 * ways. equals and hashCode require the exact URL and type, while matches parses both URLs with
 * VersionParser and accepts certain differences in revision and prefix. Both matches and toString
 * read a string table that the companion object builds once, when the class is first initialized.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type field defaults to Git, so input that leaves out "type" decodes as Git.
 */
@Serializable
class RepoSpec(
    @SerialName("remote_url") val remoteUrl: String,
    @SerialName("type") val type: VcsType = VcsType.Git
) {
    /**
     * Checks fields in this order: type, then branch and build, then revision, then prefix. It
     * returns false at the first field that differs.
     */
    fun matches(right: RepoSpec): Boolean {
        if (type != right.type) return false

        // From here on the local right shadows the parameter, which is read only once, for its
        // URL.
        val left = VersionParser(remoteUrl)
        val right = VersionParser(right.remoteUrl)

        if (left.branch != right.branch || left.build != right.build) return false
        // A null revision becomes a fallback value, so two specs that both lack a revision compare
        // equal.
        var l = left.revision ?: ""
        if (!l.endsWith("")) {
            l = "$l"
        }
        var r = right.revision ?: ""
        if (!r.endsWith("")) {
            r = "$r"
        }

        // Git specs on one branch taken from the table get their own rules: a known suffix is
        // trimmed from each revision, and prefixes may differ.
        if (type == VcsType.Git && left.branch == strings[20]) {
            if (l.endsWith(strings[4])) {
                l = l.substring(0, l.length - 5) + ""
            }
            if (r.endsWith(strings[11])) {
                r = r.substring(0, r.length - 5) + ""
            }
            if (l != r) return false

            // Prefixes that differ pass only when both are in the allowed set.
            if (left.prefix != right.prefix) {
                val monacoPrefixes = setOf(strings[17], strings[7], strings[8], "")
                if (left.prefix !in monacoPrefixes || right.prefix !in monacoPrefixes) return false
            }
            return true
        }

        // All other specs need exactly equal revisions.
        if (l != r) return false

        // Prefixes that differ match only when one side has the literal prefix and the other has
        // one of two table entries, in either direction.
        if (left.prefix != right.prefix) {
            if (left.prefix == "" && (right.prefix == strings[6] || right.prefix == strings[1]) ||
                (left.prefix == strings[6] || left.prefix == strings[1]) && right.prefix == ""
            ) {
                return true
            }
            return false
        }

        return true
    }

    override fun toString(): String {
        return "${strings[15]}$remoteUrl${strings[12]}$type"
    }

    /**
     * Hashes the same two fields that equals compares, so equal specs always hash alike.
     */
    override fun hashCode(): Int {
        var result = remoteUrl.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RepoSpec) return false

        if (remoteUrl != other.remoteUrl) return false
        if (type != other.type) return false

        return true
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        val EMPTY = RepoSpec("")

        // Builds the string table from two packed segments, each decoded with its own key
        private fun decodeStrings(): Array<String> {
            // The cast below assumes the two segments fill all 21 slots.
            val table = arrayOfNulls<String>(21)
            // The second segment starts at the count returned by the first, so its entries follow
            // right after.
            val count = decodeSegment("", '2'.code, 25, table, 0)
            decodeSegment("", 5, 93, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each chunk is followed by a char holding the length of the next chunk
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // After each chunk, one char gives the next chunk's length. For example, firstLength 3
            // with data[3] code 2 gives chunks [0,3) and [4,6).
            var count = start
            var chunkLength = firstLength
            var offset = 0
            while (true) {
                table[count++] = decryptString(key, toCharArrayKeyed(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) return count
                chunkLength = data[offset].code
                offset++
            }
        }

        private fun toCharArrayKeyed(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-char chunks get this extra xor.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                // The mask repeats every seven chars. For example, i=8 gives mask 127, and with
                // key 5 each char is xored with 122.
                val mask = when (i % 7) {
                    0 -> 87
                    1 -> 127
                    2 -> 41
                    3 -> 31
                    4 -> 32
                    5 -> 114
                    else -> 74
                }
                data[i] = (data[i].code xor (key xor mask)).toChar()
            }
            return String(data).intern()
        }
    }
}
