/*
 * Wraps a target AppContext and an ExtensionItem as a Context callback that calls onTransfer with
 * the target and the item's current value. getCurrent is read on each call rather than at
 * construction, so the callback uses the item's state at the moment it runs.
 */
package com.jetbrains.toolbox

internal class ArgumentApplierWithDefault(
    private val target: AppContext,
    private val source: ExtensionItem
) : (Context) -> Unit {

    override fun invoke(reportContext: Context) {
        reportContext.onTransfer(this.target, this.source.getCurrent())
    }

    private companion object {
        val nullMessage: String = decryptString(91, toXorChars(""))

        private fun toXorChars(input: String): CharArray {
            val arr = input.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 48).toChar()
            }
            return arr
        }

        private fun decryptString(seed: Int, buf: CharArray): String {
            var k = 0
            while (k < buf.size) {
                // The key cycles through seven values by index modulo 7 and is combined with the
                // seed before the XOR.
                buf[k] = (buf[k].code xor (seed xor when (k % 7) {
                    0 -> 9
                    1 -> 36
                    2 -> 45
                    3 -> 48
                    4 -> 21
                    5 -> 36
                    else -> 48
                }).toInt()).toChar()
                k++
            }
            return String(buf).intern()
        }
    }
}
