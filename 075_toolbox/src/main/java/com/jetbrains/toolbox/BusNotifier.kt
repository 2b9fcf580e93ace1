/*
 * Implements Notifier by forwarding text to the bus returned by the AppContext2 it was given,
 * sending plain messages and errors the same way and ignoring progress and item updates. A nested
 * string table decodes its entries once, when it is first accessed, by XOR with a key that depends
 * on each char's position.
 */
package com.jetbrains.toolbox

class BusNotifier(private val messenger: AppContext2) : Notifier {

    /**
     * Fetches the bus on every call rather than keeping it, so whatever getBus returns at that
     * moment receives the text.
     */
    override fun show(s: String) = messenger.getBus().show(s)

    /**
     * Errors reach the bus through the same show call as ordinary messages, so nothing marks them
     * as errors.
     */
    override fun showError(s: String) = messenger.getBus().show(s)

    /**
     * Progress values and item events are accepted and dropped.
     */
    override fun setProgress(l: Long) {}

    override fun update(t: ItemEvent) {}

    companion object {
        // Decoded string table, built on first use.
        private object strings {
            private val DECODED = buildStrings()

            /**
             * Walks the encoded text as length-prefixed pieces: c holds the next piece's length,
             * i1 sits on that length char, and each piece is decoded with key i2 into the next
             * slot of ss.
             */
            fun buildStrings(): Array<String> {
                val ss = Array(4) { "" }
                var i = 0
                var s = ""
                var length = "".length
                var c = '\u0007'
                var i1 = -1
                label59@ while (true) {
                    var i2 = 71
                    i1++
                    var s1 = s.substring(i1, i1 + c.code)
                    var i3 = -1
                    while (true) {
                        val i4 = i3
                        // The first pass (i3 == -1) uses key 71; once the first source runs out,
                        // the second pass uses key 36, a new source and an initial piece length of
                        // 5.
                        val s2 = decodeString(i2, decodeChars(s1))
                        if (i3 == 0) {
                            ss[i++] = s2
                            i1 += c.code
                            if (i1 < length) {
                                c = s[i1]
                            } else {
                                // Returns only when the second source is also exhausted, so both
                                // sources together fill the four slots.
                                return ss
                            }
                        } else {
                            ss[i++] = s2
                            i1 += c.code
                            if (i1 < length) {
                                c = s[i1]
                                continue@label59
                            } else {
                                // The first source is exhausted, so the loop resets to the second
                                // source and starts again just before its first char.
                                s = ""
                                length = "".length
                                c = '\u0005'
                                i1 = -1
                            }
                        }
                        i2 = 36
                        i1++
                        s1 = s.substring(i1, i1 + c.code)
                        i3 = 0
                    }
                }
            }

            private fun decodeChars(s: String): CharArray {
                val cs = s.toCharArray()
                // Only a one-char piece gets this extra XOR with 0x16; longer pieces pass through
                // unchanged to decodeString.
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 0x16).toChar()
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
                    // The position key repeats every seven chars; for example, index 8 uses the
                    // same value as index 1 because 8 % 7 == 1.
                    val i7 = when (i2 % 7) {
                        0 -> 125
                        1 -> 104
                        2 -> 112
                        3 -> 5
                        4 -> 118
                        5 -> 46
                        else -> 22
                    }
                    // Each char is XORed with both the caller's key and the position key, so
                    // applying the same step again would restore the input.
                    cs3[i6] = (c.code xor (i5 xor i7)).toChar()
                    i2++
                }
                // Interned so that equal decoded strings share one instance.
                return (String(cs1) as java.lang.String).intern()
            }

            /**
             * Indexes the table built when the object was first initialised; an index outside 0..3
             * throws.
             */
            operator fun get(i: Int): String {
                return DECODED[i]
            }
        }
    }
}
