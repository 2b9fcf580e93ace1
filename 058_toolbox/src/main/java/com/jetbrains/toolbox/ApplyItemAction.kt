/*
 * Works as a function over a BaseInstallHandler: invoking it passes the held product descriptor
 * and the current value of the held version selector to the handler's onUpdate, so the update can
 * be built now and applied to a handler chosen later.
 */
package com.jetbrains.toolbox

private class ApplyItemAction(private val descriptor: ProductDescriptor, private val item: VersionSelector) : (BaseInstallHandler) -> Unit {
    override fun invoke(p1: BaseInstallHandler) {
        applyTo(p1)
    }

    private fun applyTo(handler: BaseInstallHandler) {
        handler.onUpdate(descriptor, item.current)
    }

    companion object {
        /**
         * Decoded once, when the companion is initialized, using key 34.
         */
        private val label = decodeString(34, toChars(""))

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 74).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            while (true) {
                if (length <= (index)) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 86
                    1 -> 28
                    2 -> 88
                    3 -> 118
                    4 -> 74
                    5 -> 63
                    else -> 74
                }
                // Each character is XORed with the key XORed with a mask picked by index mod 7; at
                // index 8 the mask is 28, so the factor is 34 xor 28 = 62.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
