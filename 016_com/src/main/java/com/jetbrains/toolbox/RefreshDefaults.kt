/*
 * Fills in a default argument for ConfigSource.refresh. When bit 0 of defaultsMask is set, force
 * counts as omitted and false is used instead. A non-null marker is rejected with an
 * UnsupportedOperationException.
 */
package com.jetbrains.toolbox

object RefreshDefaults {
    // Applies the default argument of ConfigSource.refresh (force = false)
    @JvmStatic
    fun refresh(source: ConfigSource, force: Boolean, defaultsMask: Int, marker: Any?): Boolean {
        // The marker has to be null, or the call never reaches source.
        if (marker != null) {
            throw UnsupportedOperationException(unsupportedMessage)
        }
        var effectiveForce = force
        // Mask 1 with force true still calls refresh(false); mask 0 passes force through
        // unchanged.
        if ((defaultsMask and 1) != 0) {
            effectiveForce = false
        }
        return source.refresh(effectiveForce)
    }

    private val unsupportedMessage: String = decode(41, toKeyChars(""))

    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 30
                1 -> 57
                2 -> 22
                3 -> 125
                4 -> 76
                5 -> 2
                else -> 79
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
