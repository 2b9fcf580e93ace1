/*
 * Hands the fields of one ProjectInfo to an fR, pairing each with a key from a decoded table. The
 * id, name, open flag, path and timestamp go through r.a, and the links go as an array through
 * r.c. The url is added only when it is non-empty. The eight keys are decoded once, from two
 * packed blocks that each use their own key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ReportWriter(private val projectInfo: ProjectInfo) : (fR) -> Unit {
    override fun invoke(r: fR) = writeRecord(r)

    fun writeRecord(r: fR) {
        r.a(strings[7], projectInfo.id)
        r.a(strings[1], projectInfo.name)
        r.a(strings[0], projectInfo.isOpen)
        r.a(strings[5], projectInfo.path)
        // The timestamp is passed as epoch milliseconds; an Instant one second after the epoch
        // becomes 1000.
        r.a(strings[3], projectInfo.timestamp.toEpochMilli())
        // Each link from ProjectInfo.linksOf is mapped through buildCache and the results are
        // wrapped by JsonUtils.arrayFrom; an empty link list still leads to an r.c call, with an
        // empty array.
        r.c(strings[4], JsonUtils.arrayFrom(ProjectInfo.linksOf(projectInfo).map { it.buildCache() }))
        // takeIf turns an empty url into null, so that key is left out entirely rather than
        // written empty; a non-empty url first goes through DecodedKeyCache.parseKey.
        projectInfo.url.takeIf { it.isNotEmpty() }?.let { url -> r.a(strings[2], DecodedKeyCache.parseKey(url)) }
    }
    companion object {
        // Encrypted string table, decoded from two length-prefixed blocks with separate keys
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val values = arrayOfNulls<String>(8)
            var index = 0
            var source = ""
            var length = source.length
            var segment = 11
            var pos = -1
            var key = 113
            while (true) {
                pos++
                values[index++] = decodeString(key, toXorChars(source.substring(pos, pos + segment)))
                pos += segment
                // When the first block runs out while key is 113, the loop swaps in the second
                // block: pos is reset, the first segment length becomes 9 and key becomes 122.
                // Running out of the second block ends the loop, so both blocks fill one array in
                // order.
                if (pos < length) {
                    segment = source[pos].code
                } else if (key == 113) {
                    source = ""
                    length = source.length
                    segment = 9
                    pos = -1
                    key = 122
                } else {
                    break
                }
            }
            values as Array<String>
        }
        /**
         * The mask is picked by index % 7 and combined with the block's key before the XOR.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 123
                    1 -> 112
                    2 -> 112
                    3 -> 70
                    4 -> 39
                    5 -> 35
                    else -> 42
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) c[0] = (c[0].code xor 42).toChar()
            return c
        }
    }
}
