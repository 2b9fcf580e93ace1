/*
 * Passes two key/value pairs to a on an fR instance: the id from the repository's vcs(), then its
 * url. Each key is read from names, which the companion object decodes once when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class InfoWriterAction(private val vcs: VcsRepository) : (fR) -> Unit {

    override fun invoke(props: fR) {
        props.writeInfo()
    }

    private fun fR.writeInfo() {
        // Keys are read at indices 2 and 1, so names needs at least three entries; the id is
        // passed before the url.
        this.a(names[2], vcs.vcs().id())
        this.a(names[1], vcs.url)
    }

    companion object {
        // property keys, stored encoded and decoded once when the class loads
        private val names: Array<String> = ArrayList<String>().apply {
            decodeInto(this, "", 9, 95)
        }.toTypedArray()

        // each entry after the first is prefixed by a single char holding its length
        private fun decodeInto(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                target.add(decode(key, packed.substring(start, start + length)))
                start += length
                if (start >= packed.length) return
                length = packed[start].code
                start++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-char entry is XORed with 0x7f here and again with key xor 93 in the loop, so
            // in effect it is XORed with key xor 34, since 93 xor 127 = 34.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 93
                    1 -> 101
                    2 -> 7
                    3 -> 73
                    4 -> 85
                    5 -> 113
                    else -> 127
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
