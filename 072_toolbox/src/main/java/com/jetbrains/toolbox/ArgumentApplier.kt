/*
 * Wraps one AppContext as a Context callback: each call passes the stored target to that context's
 * onUpdate, so one wrapper can be applied to many contexts.
 */
package com.jetbrains.toolbox

internal class ArgumentApplier(
    private val target: AppContext
) : (Context) -> Unit {

    override fun invoke(reportContext: Context) {
        reportContext.onUpdate(this.target)
    }

    private companion object {
        val nullMessage: String = decryptString(108, toXorChars(""))

        private fun toXorChars(input: String): CharArray {
            val arr = input.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 42).toChar()
            }
            return arr
        }

        private fun decryptString(seed: Int, buf: CharArray): String {
            var k = 0
            while (k < buf.size) {
                // Each character is XORed with the seed combined with one of seven keys, chosen by
                // the character's index modulo 7, so the key pattern repeats every seven
                // characters.
                buf[k] = (buf[k].code xor (seed xor when (k % 7) {
                    0 -> 95
                    1 -> 63
                    2 -> 52
                    3 -> 16
                    4 -> 99
                    5 -> 35
                    else -> 42
                }).toInt()).toChar()
                k++
            }
            return String(buf).intern()
        }
    }
}
