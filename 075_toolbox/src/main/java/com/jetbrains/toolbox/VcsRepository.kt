/*
 * Holds a repository URL with its VCS type (Git by default), used for exact equality and hashing
 * and for a looser match against another repository. The looser match, matches, parses both URLs
 * with DownloadInfoParser and compares download URL, checksum, file name and version, tolerating
 * some version differences. buildCache writes the URL into a JSON object through JsonUtils. The
 * text constants used by matches and toString come from STRINGS, a table that decodeSegment fills
 * when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class VcsRepository(
    private val url: String,
    private val vcs: VcsType = VcsType.Git
) {

    companion object {
        // Encrypted string table, decoded from length-prefixed segments when the class loads
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = arrayOfNulls<String>(17).also {
            val count = decodeSegment(it, 0, "", 50, 49)
            decodeSegment(it, count, "", 4, 17)
        } as Array<String>

        private val DEFAULT = VcsRepository("");

        @JvmStatic
        fun getDefault(): VcsRepository {
            return DEFAULT
        }

        /**
         * Walks data as chunks: the first chunk is firstLength chars, and after each chunk one
         * char gives the next chunk's length. Each chunk is decoded into the next array slot, and
         * the next free index is returned, so the second call continues where the first stopped.
         */
        private fun decodeSegment(strings: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                strings[count++] = decode(key, unmask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].toInt()
                index++
            }
        }

        /**
         * Only one-char strings get this extra XOR; longer ones pass through unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x2a).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask that cycles every 7 positions, so position 7 reuses
         * the position-0 mask. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 28
                    2 -> 63
                    3 -> 23
                    4 -> 43
                    5 -> 80
                    else -> 42
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Only the url is written; vcs is left out of the object.
     */
    fun buildCache(): fR {
        return JsonUtils.buildObject {
            url = this@VcsRepository.url
        }
    }

    /**
     * Repositories of different VCS types never match. The parsed download URL and checksum must
     * be equal, and a missing file name counts as an empty one.
     */
    fun matches(other: VcsRepository): Boolean {
        if (vcs != other.vcs) {
            return false;
        }
        val downloadInfo = DownloadInfoParser(url)
        val otherDownloadInfo = DownloadInfoParser(other.url)
        if (downloadInfo.downloadUrl != otherDownloadInfo.downloadUrl || downloadInfo.checksum != otherDownloadInfo.checksum) {
            return false
        }
        var fileName = downloadInfo.fileName ?: ""
        if (!fileName.endsWith("")) {
            fileName += ""
        }
        var otherFileName = otherDownloadInfo.fileName ?: ""
        if (!otherFileName.endsWith("")) {
            otherFileName += ""
        }
        // For Git at one download URL from the table, a file name may end in a known suffix that
        // is cut before comparing, and versions may differ if both are in a tolerated set.
        if (vcs == VcsType.Git && downloadInfo.downloadUrl == STRINGS[7]) {
            if (fileName.endsWith(STRINGS[5])) {
                // Cuts the final 5 characters of the name.
                fileName = fileName.substring(0, fileName.length - 5) + ""
            }

            if (otherFileName.endsWith(STRINGS[10])) {
                otherFileName = otherFileName.substring(0, otherFileName.length - 5) + ""
            }

            if (fileName != otherFileName) {
                return false
            }

            if (downloadInfo.version != otherDownloadInfo.version) {
                // The empty version is one of the tolerated values, so an empty version and any of
                // the three table entries count as matching.
                val allowedEmptyVersions = setOf(STRINGS[15], STRINGS[8], STRINGS[6], "")
                return allowedEmptyVersions.contains(downloadInfo.version) && allowedEmptyVersions.contains(otherDownloadInfo.version)
            }

            return true
        } else if (fileName != otherFileName) {
            return false
        } else {
            // Outside that case, differing versions match only when one side is empty and the
            // other is STRINGS[9] or STRINGS[14]. For example, "" against STRINGS[9] gives true,
            // but STRINGS[9] against STRINGS[14] gives false.
            if (downloadInfo.version != otherDownloadInfo.version) {
                if (downloadInfo.version == "" && (otherDownloadInfo.version == STRINGS[9] || otherDownloadInfo.version == STRINGS[14])) {
                    return true
                }
                if ((downloadInfo.version == STRINGS[9] || downloadInfo.version == STRINGS[14]) && otherDownloadInfo.version == "") {
                    return true
                }
                return false
            }
            return true
        }
    }

    fun getUrl(): String {
        return url
    }

    fun getVcs(): VcsType {
        return vcs
    }

    override fun toString(): String {
        return "${STRINGS[13]}$url${STRINGS[11]}$vcs"
    }

    /**
     * Uses the same fields as equals, url and vcs, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + vcs.hashCode()
        return result
    }

    /**
     * Stricter than matches: url and vcs must be exactly equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VcsRepository) return false
        return url == other.url && vcs == other.vcs
    }
}
