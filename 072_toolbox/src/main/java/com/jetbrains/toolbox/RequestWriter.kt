/*
 * Callback that fills a given fR with two values. The request captured at construction is written
 * through c. The text of the presenter's toolbox state is read at write time and written through
 * a. The keys come from a three-entry string table unpacked at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class RequestWriter(
    private val presenter: FeedPresenter,
    private val request: fR
) : (fR) -> Unit {

    override fun invoke(data: fR) {
        this.writeTo(data)
    }

    private fun writeTo(output: fR) {
        output.c(strings[1], this.request)
        // The state is fetched on each call, so repeated writes reflect the latest state, not the
        // one at construction.
        output.a(strings[0], this.presenter.toolboxState.getState()
            .getText())
    }

    private companion object {
        val strings: Array<String>

        init {
            // Packed table; every entry is preceded by its length character.
            val table = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var segment = '\u0015'.code
            var pos = -1
            while (true) {
                pos++
                table[index++] = decryptString(96, toXorChars(packed.substring(pos, pos + segment)))
                pos += segment
                // There is only one table, so the loop stops once pos passes the last segment. The
                // packed data must end right after its last entry for all three slots to be
                // filled.
                if (pos >= length) break
                segment = packed[pos].code
            }
            strings = table
        }

        private fun toXorChars(input: String): CharArray {
            val arr = input.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 74).toChar()
            }
            return arr
        }

        private fun decryptString(seed: Int, buf: CharArray): String {
            var k = 0
            while (k < buf.size) {
                buf[k] = (buf[k].code xor (seed xor when (k % 7) {
                    0 -> 6
                    1 -> 17
                    2 -> 99
                    3 -> 16
                    4 -> 61
                    5 -> 58
                    else -> 74
                }).toInt()).toChar()
                k++
            }
            return String(buf).intern()
        }
    }
}
