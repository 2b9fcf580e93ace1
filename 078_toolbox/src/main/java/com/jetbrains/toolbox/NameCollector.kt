/*
 * Implements ComponentFactory for a product. collectNames walks the context registry's entries and
 * gathers the non-empty titles of entries whose current value does not match the given product,
 * then returns an object built by JsonDsl.objectOf(). validate runs no checks. getName reads a
 * string table that the companion object builds once, when the class loads, from two encoded
 * segments, each with its own key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class NameCollector(private val context: AppContext) : ComponentFactory {
    override fun getName() = strings[1]

    override fun collectNames(product: ProductDescriptor): fR? {
        val states = ProductDescriptor.state
        val list = ArrayList<String>()
        for (entry in context.registry().entries()) {
            // Entries whose current value matches the product are skipped, so only the other
            // entries' titles are considered.
            if (!entry.getCurrent().matches(product)) {
                val title: String = entry.getTitle()
                // Empty titles are left out of the list.
                if (title.length != 0) {
                    list.add(title)
                }
            }
            if (states == null) {
                break
            }
        }
        return JsonDsl.objectOf()
    }

    override fun validate(data: fR, product: ProductDescriptor) {
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as two encoded, length-prefixed segments
            val result = Array(6) { "" }
            var index = 0
            var source = ""
            var length = source.length
            var chunk = 11
            var offset = -1
            var key = 122
            var secondPart = false
            while (true) {
                offset++
                result[index++] = decode(key, prepare(source.substring(offset, offset + chunk)))
                offset += chunk
                // While the offset is still inside the segment, the character at that offset gives
                // the next piece's length.
                if (offset < length) {
                    chunk = source[offset].code
                    continue
                }
                // The end of the second segment stops the loop; the end of the first switches once
                // to the second, with starting length 22 and key 124.
                if (secondPart) {
                    break
                }
                secondPart = true
                source = ""
                length = source.length
                chunk = 22
                offset = -1
                key = 124
            }
            strings = result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character piece gets an extra XOR with 0x26 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions; for example, at index 0 with key 122 the
                // character is XORed with 122 xor 56 = 66.
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 108
                    2 -> 74
                    3 -> 30
                    4 -> 31
                    5 -> 25
                    else -> 38
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
