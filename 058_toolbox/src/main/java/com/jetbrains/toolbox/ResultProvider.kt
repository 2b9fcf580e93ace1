/*
 * Acts as a DocumentStore whose name comes from the string table. Reads return an object from
 * JsonHelper.createObject, and writes are ignored. readDocument takes a snapshot from the
 * Snapshotter and walks its selectors, gathering the non-empty titles of those whose current value
 * is not at the same location as the given descriptor. The companion builds the string table once
 * from two blocks decoded with different keys.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ResultProvider(private val context: Snapshotter) : DocumentStore {
    override val name: String
        get () {
            // Reads slot 5 on each access. The table is built once, so the value is the same every
            // time.
            return strings[5]
        }

    override fun readDocument(`object`: ProductDescriptor): fR? {
        val fields = ArrayList<String>()
        // Each call takes a fresh snapshot, so the selectors seen are those present at the time of
        // reading.
        for (series in context.snapshot().selectors) {
            // Skips the selector whose current entry shares the descriptor's location, as well as
            // any selector with an empty title.
            if (!series.current.sameLocation(`object`)) {
                val label = series.title
                if (label.isNotEmpty()) {
                    fields.add(label)
                }
            }
        }
        return JsonHelper.createObject()
    }

    /**
     * Writes are accepted and discarded, so nothing given here reaches later reads.
     */
    override fun writeDocument(document: fR, descriptor: ProductDescriptor) {}

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the encoded string table; it is stored in two blocks with different keys.
        private fun decodeStrings(): Array<String> {
            val result = Array(6) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\n'.code
            var key = 2
            var firstBlock = true
            var pos = -1
            // Both blocks start with a length of 10 ('\n'). The first block uses key 2 and the
            // second key 17, and together they must fill no more than 6 slots. Example: the first
            // entry is data[0..10), then pos lands on data[10], which holds the next length.
            while (true) {
                pos++
                result[count++] = decodeString(key, toKeyChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (firstBlock) {
                    data = ""
                    length = data.length
                    chunk = '\n'.code
                    key = 17
                    firstBlock = false
                    pos = -1
                } else {
                    return result
                }
            }
        }

        private fun toKeyChars(str: String): CharArray {
            val chars = str.toCharArray()
            // A one-character entry is XORed with 107 before the per-position pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 107).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (index >= length) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val slot = index % 7
                val mask = if (slot != 0) {
                    if (slot != 1) {
                        if (slot != 2) {
                            if (slot != 3) {
                                if (slot != 4) {
                                    if (slot != 5) {
                                        107
                                    } else {
                                        87
                                    }
                                } else {
                                    10
                                }
                            } else {
                                116
                            }
                        } else {
                            127
                        }
                    } else {
                        77
                    }
                } else {
                    69
                }
                // Example: index 5 falls in slot 5 with mask 87, so under key 17 the character is
                // XORed with 17 xor 87 = 70.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
