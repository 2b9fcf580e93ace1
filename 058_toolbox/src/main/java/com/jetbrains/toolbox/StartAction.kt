/*
 * Launches through a ConfigStore: invoking it calls store.launch with the held descriptor's id and
 * version and the flags given at construction.
 */
package com.jetbrains.toolbox

private class StartAction(private val descriptor: ProductDescriptor, private val flags: Int) : (ConfigStore) -> Unit {
    override fun invoke(p1: ConfigStore) {
        start(p1)
    }

    private fun start(store: ConfigStore) {
        store.launch(descriptor.id, descriptor.version, flags)
    }

    companion object {

        /**
         * Decoded with key 52 when the companion is initialized; toChars first XORs a
         * one-character input with 117.
         */
        private val label = decodeString(52, toChars(""))

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 117).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            val key = seed
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 100
                    1 -> 95
                    2 -> 29
                    3 -> 36
                    4 -> 37
                    5 -> 35
                    else -> 117
                }
                // At index 2 the mask is 29, so the factor is 52 xor 29 = 41.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
