/*
 * Wraps Config.refresh for a call form that adds a flag mask and an extra marker argument, and
 * forces the refresh flag to false when the mask's lowest bit is set.
 */
package com.jetbrains.toolbox

object RepositoryUtils {
    private val message: String = decryptString(22, prepareKey(""))

    // Bit 1 of the mask selects the default value; a non-null marker is rejected.
    fun refresh(config: Config, value: Boolean, mask: Int, marker: Any?): Boolean {
        // Any non-null marker throws before config is touched.
        if (marker != null) {
            throw UnsupportedOperationException(message)
        }
        var effectiveValue = value
        // For example, mask 3 gives 3 and 1 = 1, so false is passed whatever value was; mask 2
        // gives 0, so value is kept.
        if ((mask and 1) != 0) {
            effectiveValue = false
        }
        return config.refresh(effectiveValue)
    }

    private fun prepareKey(source: String): CharArray {
        val chars = source.toCharArray()
        // Only a one-character source gets this extra XOR before decryption.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4d).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 120
                1 -> 32
                2 -> 85
                3 -> 16
                4 -> 40
                5 -> 49
                else -> 77
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
