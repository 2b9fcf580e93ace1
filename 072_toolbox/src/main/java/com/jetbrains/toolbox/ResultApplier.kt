/*
 * Context callback that calls onTransfer with two stored AppContexts in a fixed order: first, then
 * second. TaskRunner2 builds it with the newly installed context first and the replaced one
 * second.
 */
package com.jetbrains.toolbox

internal class ResultApplier(
    private val first: AppContext,
    private val second: AppContext
) : (Context) -> Unit {

    override fun invoke(reportContext: Context) {
        reportContext.onTransfer(this.first, this.second)
    }

    private companion object {
        val nullMessage: String = decryptString(119, toXorChars(""))

        private fun toXorChars(input: String): CharArray {
            val arr = input.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 89).toChar()
            }
            return arr
        }

        private fun decryptString(seed: Int, buf: CharArray): String {
            var k = 0
            while (k < buf.size) {
                // The index modulo 7 selects one of seven constants, which is XORed with the seed
                // and then with the character.
                buf[k] = (buf[k].code xor (seed xor when (k % 7) {
                    0 -> 107
                    1 -> 48
                    2 -> 11
                    3 -> 111
                    4 -> 33
                    5 -> 47
                    else -> 89
                }).toInt()).toChar()
                k++
            }
            return String(buf).intern()
        }
    }
}
