/*
 * Binds a ProductDescriptor into a one-argument callback. When the callback is applied to a
 * BaseInstallHandler, it calls runAction on that handler with the bound item. The companion
 * decodes paramName once, when the class is initialized.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ItemActionRunner(val item: ProductDescriptor) : Lambda<Unit>(1), (BaseInstallHandler) -> Unit {
    override fun invoke(handler: BaseInstallHandler) {
        handler.runAction(this.item)
    }

    companion object {
        /**
         * mask runs before decode, so a one-character input gets its extra XOR first and is then
         * decoded with key 63.
         */
        private val paramName = decode(63, mask(""))

        // Single-character strings get an extra XOR before decoding.
        private fun mask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7c).toChar()
            }
            return cs
        }

        // Undoes the rotating XOR encoding of the string.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val k = when (i % 7) {
                    0 -> 51
                    1 -> 96
                    2 -> 40
                    3 -> 118
                    4 -> 25
                    5 -> 34
                    else -> 124
                }
                // Each character is XORed with key xor a value chosen by i % 7, so the pattern
                // repeats every seven positions. For example, positions 2 and 9 use the same
                // value.
                cs[i] = (cs[i].code xor (key xor k)).toChar()
            }
            return String(cs).intern()
        }
    }
}
