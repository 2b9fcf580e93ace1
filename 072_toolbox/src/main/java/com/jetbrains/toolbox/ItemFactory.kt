/*
 * Builds ReleaseFilter values either from an Artifact (directly or through an AppContext's data)
 * or from a JSON tree. fromJson checks the required parts and drops an optional version part when
 * it is not set.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ItemFactory {

    companion object {

        private val lookupStrings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = ArrayList<String>()
            // Both groups go into one array, so the second group's indices continue after the
            // first group's.
            unpack("", 16, 46, result)
            unpack("", 14, 100, result)
            return result.toTypedArray()
        }

        // The packed text holds chunks, each one after the first preceded by a char giving its length
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var pos = 0
            var length = firstLength
            while (true) {
                into.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) return
                length = packed[pos].toInt()
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A chunk shorter than two chars gets an extra XOR with 0x20 on its first char.
                chars[0] = (chars[0].toInt() xor 0x20).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 119
                    1 -> 31
                    2 -> 13
                    3 -> 16
                    4 -> 108
                    5 -> 25
                    else -> 32
                }
                // With key 46 at index 0 the char is XORed with 46 xor 119 = 89, and the mask
                // repeats every seven chars.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Only the name and stats come from the artifact; the last two arguments are null and an empty
     * list.
     */
    fun fromAccount(artifact: Artifact): ReleaseFilter = ReleaseFilter(artifact.getName(), artifact.getStats(), null, emptyList<String>())

    fun fromSession(context: AppContext): ReleaseFilter {
        return fromAccount(context.data)
    }

    fun fromJson(json: fR): ReleaseFilter {
        val o = asObject(json.a(lookupStrings[3]))
        // ErrorReporter.throwWrapped is called when the nested object is null or empty.
        if (isNullOrEmpty(o)) ErrorReporter.throwWrapped(lookupStrings[9])
        val name = getString(o.a(lookupStrings[0]))
        if (name.isEmpty()) ErrorReporter.throwWrapped(lookupStrings[5])
        val v = Version(asObject(o.a(lookupStrings[8])))
        // A version that is not set becomes null, and a version number that is not positive is
        // also replaced by null below.
        var ver: Version? = if (v.hasVersion()) v else null
        val vn = VersionNumber(asObject(o.a(lookupStrings[6])))
        var num: VersionNumber? = if (vn.isPositive()) vn else null
        val prefixes = asArray(o.a(lookupStrings[1]))

        var list = ArrayList<String>()
        for (tag in prefixes) {
            // Each element's text is collected in array order, and duplicates are kept.
            list.add(tag.t())
        }
        return ReleaseFilter(name, ver, num, list)
    }

}
