package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.SessionCredentials
import com.jetbrains.toolbox.serialization.ToolboxSettings

internal class ProviderSettingsApplier(private val provider: SessionCredentials) : (ToolboxSettings) -> Unit {

    override fun invoke(settings: ToolboxSettings) {
        applyProvider(settings)
    }

    fun applyProvider(settings: ToolboxSettings) {
        settings.providerKey.setValue(provider.keyToken)
    }

    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings shorter than two chars get an extra XOR on the first char
            if (chars.size < 2) chars[0] = (chars[0].code xor 'E'.code).toChar()
            return chars
        }

        private fun decodeString(cipher: Int, xorChars: CharArray): String {
            val keys = intArrayOf(38, 19, 100, 6, 50, 24, 69)
            for (i in xorChars.indices) {
                // The effective mask per char is keys[i % 7] xor cipher, so chars seven positions
                // apart share a mask.
                val xor = keys[i % keys.size] xor cipher
                xorChars[i] = (xorChars[i].code xor xor).toChar()
            }
            return String(xorChars).intern()
        }
        /**
         * Built once, when the companion is first initialized, using cipher 102.
         */
        private val messages = decodeString(102, toXorChars(""))
    }
}
