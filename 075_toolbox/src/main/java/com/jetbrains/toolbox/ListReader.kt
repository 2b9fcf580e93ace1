/*
 * Reads three string lists from the fR client, each under a key taken from a decoded string table.
 * queryList looks up the key and throws the error built by ErrorReporter.wrapError if the check on
 * the result fails or the array is null or empty. That error message includes the key and a
 * serialized dump of the client. Otherwise it maps each array element to a string through
 * JsonUtils, keeping array order. The nine-slot string table is filled once, on first access, by
 * length-prefixed pieces decoded with a position-dependent XOR.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class ListReader(private val client: fR) {

    /**
     * Keys for the three getters come from table slots 1, 2 and 4.
     */
    fun getFirstList(): List<String> = queryList(client, strings[1])
    fun getSecondList(): List<String> = queryList(client, strings[2])
    fun getThirdList(): List<String> = queryList(client, strings[4])

    // Reads the array stored under the given key as a list of strings; fails if it is not an array or is empty.
    private fun queryList(r: fR, s: String): List<String> {
        val states = AppItem.getState()
        val n = r.a(s)
        val states1 = states
        // When the check on the looked-up value fails, the message combines the key with a
        // serialized dump of r, so the failing input can be seen.
        if (!n.c()) throw ErrorReporter.wrapError(strings[6] + s + strings[8] + ReportFileStore.serialize(r))
        // A present but null or empty array is also rejected, so a call that returns has added at
        // least one element.
        if (JsonUtils.isNullOrEmpty(JsonUtils.toArray(n))) {
            val builder = StringBuilder()
            throw ErrorReporter.wrapError(builder.append(strings[0]).append(s).append(strings[7]).append(ReportFileStore.serialize(r)).toString())
        }
        // Elements are taken as fN nodes and converted one by one with JsonUtils.getString, in
        // array order.
        val iterable = JsonUtils.toArray(n) as Iterable<fN>
        var i = 0
        val iterable1 = iterable
        // The result list is sized up front from the iterable before it is filled.
        val collection = ArrayList<String>(kotlin.b.sU.a(iterable, 10))
        var i1 = 0
        for (n1 in iterable1) {
            val collection1 = collection
            val i2 = 0
            collection1.add(JsonUtils.getString(n1))
            if (states1 == null) break
        }
        return collection
    }

    companion object {
        // Decoded string table, built on first use.
        private object strings {
            private val DECODED = this.buildStrings()

            /**
             * The first source uses key 5 and an initial piece length of 10. After it, a second
             * source uses key 26 and an initial length of 47 ('/'). The method returns when the
             * second source runs out.
             */
            fun buildStrings(): Array<String> {
                val ss = Array(9) { "" }
                var i = 0
                var s = ""
                var length = "".length
                var c = '\n'
                var i1 = -1
                outer@ while (true) {
                    var i2 = 5
                    i1++
                    var s1 = s.substring(i1, i1 + c.code)
                    var i3 = -1
                    while (true) {
                        val i4 = i3
                        val s2 = decodeString(i2, decodeChars(s1))
                        if (i3 == 0) {
                            ss[i++] = s2
                            i1 += c.code
                            if (i1 < length) {
                                c = s[i1]
                            } else {
                                return ss
                            }
                        } else {
                            ss[i++] = s2
                            i1 += c.code
                            if (i1 < length) {
                                c = s[i1]
                                // More pieces remain in the first source, so the outer loop
                                // restarts, which resets the key to 5 and the pass flag to -1.
                                continue@outer
                            } else {
                                s = ""
                                length = "".length
                                c = '/'
                                i1 = -1
                            }
                        }
                        i2 = 26
                        i1++
                        s1 = s.substring(i1, i1 + c.code)
                        i3 = 0
                    }
                }
            }

            private fun decodeChars(s: String): CharArray {
                val cs = s.toCharArray()
                // Single-char pieces get an extra XOR with 0x43 before the main decode.
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 0x43).toChar()
                }
                return cs
            }

            fun decodeString(i: Int, cs: CharArray): String {
                var length = cs.size
                val cs1 = cs
                val i1 = i
                var i2 = 0
                while (true) {
                    val i3 = length
                    val cs2 = cs1
                    val i4 = i1
                    length = i3
                    if (i3 <= i2) {
                        break
                    }
                    val cs3 = cs1
                    val i5 = i1
                    val i6 = i2
                    val c = cs3[i6]
                    // The position key cycles with period seven; for example, index 9 uses the
                    // same value as index 2.
                    val i7 = when (i2 % 7) {
                        0 -> 66
                        1 -> 33
                        2 -> 92
                        3 -> 15
                        4 -> 42
                        5 -> 99
                        else -> 67
                    }
                    // The combined mask is the caller's key XOR the position key, applied in place
                    // to cs one char at a time.
                    cs3[i6] = (c.code xor (i5 xor i7)).toChar()
                    i2++
                }
                return (String(cs1) as java.lang.String).intern()
            }

            /**
             * Throws for an index outside 0..8.
             */
            operator fun get(i: Int): String {
                return DECODED[i]
            }
        }
    }
}
