/*
 * Turns a parsed byte payload into named entries whose version ranges contain a fixed current
 * version, and tests a string against the pattern list of such an entry. It also renders durations
 * and numbers as text. parseEntries calls hasNewerVersion on each element and wraps those that
 * pass in Stuff2, and matchesPattern then reads patterns from that Stuff2's handle. Each literal
 * comes from the companion's strings table, which is built once with the same chunked XOR scheme
 * PlatformInfo uses.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import java.time.Duration
import java.util.LinkedHashMap

class UpdateChecker2 private constructor() {

    /**
     * Returns true at the first element whose lower version is at or below the current one and
     * that either has no upper bound flag or has an upper version at or above it.
     */
    fun hasNewerVersion(q: fQ): Boolean {
        val u = DottedVersion(strings[30])
        for (n in q) {
            if (u.compareTo(DottedVersion(asString(asObjectOrEmpty(n).a(strings[34])))) >= 0)
                if (!asObjectOrEmpty(n).d(strings[14]) || DottedVersion(asString(asObjectOrEmpty(n).a(strings[41]))).compareTo(u) >= 0)
                    return true
        }
        return false
    }

    fun parseEntries(bs: ByteArray): Map<String, Stuff2> {
        val r = FileUtils.parseFromBytes(bs, strings[33])
        // Insertion order follows the payload, and a repeated key keeps its first position but
        // takes the later value.
        val map = LinkedHashMap<String, Stuff2>()
        for (n in asArrayOrEmpty(r.a(strings[43]))) {
            val r1 = asObjectOrEmpty(n)
            if (hasNewerVersion(asArrayOrEmpty(r1.a(strings[5]))))
                map[asString(r1.a(strings[27]))] = Stuff2(asObjectOrEmpty(r1.a(strings[21])))
        }
        return map
    }

    /**
     * Two special values and an empty pattern list match everything.
     */
    fun matchesPattern(q: Stuff2, s: String): Boolean {
        if (s == strings[40] || s == strings[6])
            return true
        val q1 = asArrayOrEmpty(q.handle.a(strings[32]))
        if (isNullOrEmpty(q1))
            return true
        for (n in q1) {
            val s1 = asString(n)
            if (s == s1)
                return true
            if (s1 == strings[19])
                // These special patterns return their result at once, so any later pattern is
                // never checked.
                return s == strings[23] || s == strings[8]
            if (s1 == strings[26])
                return s == strings[15] || s == strings[42]
            var exhausted = false
            if (s1.startsWith(strings[35])) {
                // This drops the first six chars and the last one, then splits on "|", so a
                // 14-char pattern yields chars 6 to 12 as alternatives.
                val parts = s1.substring(6, s1.length - 1).split("|")
                // This stops an alternatives pattern from also being tried as a regex or a lookup.
                exhausted = true
                for (t in parts) {
                    if (s == t)
                        return true
                }
            }
            if (!exhausted) {
                if (s1.contains(strings[9])) {
                    // The pattern becomes a regex after one substitution and may match anywhere in
                    // s.
                    if (Regex(s1.replace(strings[3], strings[12])).containsMatchIn(s))
                        return true
                } else {
                    val q2: fQ
                    if (s1.startsWith(strings[37]))
                        // The list name is whatever follows the first five chars.
                        q2 = asArrayOrEmpty(asObjectOrEmpty(q.handle.a(strings[38])).a(s1.drop(5)))
                    else if (s1.startsWith(strings[24])) {
                        val r = asObjectOrEmpty(q.handle.a(strings[1]))
                        val s3 = s1.substring(6, s1.length - 1)
                        q2 = asArrayOrEmpty(r.a(s3))
                    } else
                        q2 = toJsonArray()
                    for (n1 in q2) {
                        if (s == asString(n1))
                            return true
                        val cs = asString(n1)
                        if (cs.contains(strings[3])) {
                            if (Regex(cs.replace(strings[3], strings[0])).containsMatchIn(s))
                                return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * The checks run top to bottom on truncated units, so 90 minutes gives toMinutes 90 (not below
     * 10) and then toHours 1 (below 6), and returns strings[13]; a negative duration such as -5
     * minutes lands on strings[20].
     */
    fun formatDuration(duration: Duration): String {
        return if (duration.toMinutes() == 0L) strings[29]
        else if (duration.toMinutes() < 10) strings[20]
        else if (duration.toHours() < 6) strings[13]
        else if (duration.toDays() == 0L) strings[39]
        else if (duration.toDays() < 7) strings[7]
        else strings[16]
    }

    fun formatNumber(d: Double): String {
        // This uses the default locale, so the decimal separator can differ between machines.
        return String.format(strings[18], d)
    }

    companion object {
        // The string table is stored in two segments, each chunk prefixed by its length
        private val strings: Array<String> = run {
            val ss = Array(44) { "" }
            var index = 0
            var data = ""
            var chunk = 12
            var pos = -1
            var key = 22
            var lastSegment = false
            while (true) {
                pos++
                ss[index++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    // The char after each chunk gives the next chunk's length, and when a segment
                    // runs out the loop switches once to the second segment with key 112.
                    chunk = data[pos].code
                    continue
                }
                if (lastSegment)
                    break
                data = ""
                chunk = 5
                pos = -1
                key = 112
                lastSegment = true
            }
            ss
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2)
                // A one-char chunk gets an extra XOR with 0x1d.
                cs[0] = (cs[0].code xor 0x1d).toChar()
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 102
                    1 -> 34
                    2 -> 107
                    3 -> 37
                    4 -> 9
                    5 -> 79
                    else -> 29
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }

}
