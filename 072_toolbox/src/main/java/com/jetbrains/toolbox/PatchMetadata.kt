/*
 * Reads name, version and a list of file strings from a parsed node, using lookup keys taken from
 * the companion's string table. Every property access repeats the lookup on proto, and nothing is
 * cached. files drops elements for which l() is false, and returns an empty list when the lookup
 * gives null. getProto hands out the result of proto.C() instead of the field itself.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class PatchMetadata(private val proto: fR) {
    val name: String
        get() {
            // Each read of name repeats this lookup and the getString call.
            val document = proto.a(strings[3])
            val s = getString(document)
            return s
        }

    val version: String
        get() {
            val document = proto.a(strings[0])
            val s = getString(document)
            return s
        }

    val files: List<String>
        get() {
            val guard = com.jetbrains.toolbox.ChannelInfo2.getSharedValues()

            // A null result means the field is absent, and that case gives an empty list rather
            // than null.
            val node: fN? = proto.a(strings[5])
            if (node != null) {
                val result: MutableList<String> = ArrayList()

                // Only elements for which one.l() is true are passed to getString, so the result
                // can be shorter than the node.
                for (one in node) {
                    var s: String? = null
                    if (one.l()) {
                        val s1 = getString(one)
                        s = s1
                    }

                    if (s != null) {
                        result.add(s)
                    }

                    // When getSharedValues() returned null, only the first element is examined.
                    if (guard == null) {
                        break
                    }
                }

                return result
            } else {
                return emptyList()
            }
        }

    /**
     * Calls the name getter, so every call repeats the lookup.
     */
    fun hasName(): Boolean {
        return name != ""
    }

    fun getProto(): fR {
        // Returns proto.C() rather than proto, so callers receive whatever C() produces instead of
        // this wrapper's own field.
        return proto.C()
    }

    companion object {
        /**
         * Entry 3 is the key for name, entry 0 for version and entry 5 for files.
         */
        private val strings: Array<String> = initStrings()

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only a single-character input is changed here; longer inputs come back as a
                // plain copy.
                cs[0] = cs[0].toInt().xor(113).toChar()
            }

            return cs
        }

        /**
         * The mask cycles through seven constants by pos % 7 and is XORed with key. The input
         * array is overwritten in place.
         */
        @JvmStatic
        private fun decodeString(key: Int, cs: CharArray): String {
            var pos = 0
            val length = cs.size

            while (pos < length) {
                val c = cs[pos]
                var mask: Int
                when (pos % 7) {
                    0 -> {
                        mask = key xor 54
                    }
                    1 -> {
                        mask = key xor 114
                    }
                    2 -> {
                        mask = key xor 79
                    }
                    3 -> {
                        mask = key xor 5
                    }
                    4 -> {
                        mask = key xor 71
                    }
                    5 -> {
                        mask = key xor 4
                    }
                    else -> {
                        mask = key xor 113
                    }
                }

                cs[pos] = c.toInt().xor(mask).toChar()
                ++pos
            }

            return java.lang.String(cs).intern()
        }

        // Builds the string table from two encoded blocks, each decoded with its own key
        @JvmStatic
        private fun initStrings(): Array<String> {
            // phase starts at -1, so the first block is decoded with key 51. Once it is used up,
            // phase becomes 0 and the second block uses key 20.
            val strings = arrayOfNulls<String>(6)
            var phase: Byte = -1
            var index = 0
            var s: String = ""
            var length = ("").length
            var segmentLength: Char = 7.toChar()
            var offset = -1

            segments@
            while (true) {
                ++offset
                var segment = s.substring(offset, offset + segmentLength.toInt())

                while (true) {
                    val decoded = decodeString(if (phase == 0.toByte()) 20 else 51, toXorChars(segment))
                    when (phase) {
                        0.toByte() -> {
                            strings[index++] = decoded
                            offset += segmentLength.toInt()
                            if (offset >= length) {
                                return strings as Array<String>
                            }

                            segmentLength = s[offset]
                        }
                        else -> {
                            strings[index++] = decoded
                            offset += segmentLength.toInt()
                            if (offset < length) {
                                segmentLength = s[offset]
                                continue@segments
                            }

                            // This branch switches to the second block, sets its first length, and
                            // falls through to read it with phase 0.
                            s = ""
                            length = ("").length
                            segmentLength = 8.toChar()
                            offset = -1
                        }
                    }

                    ++offset
                    segment = s.substring(offset, offset + segmentLength.toInt())
                    phase = 0
                }
            }
        }
    }
}
