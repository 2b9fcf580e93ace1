/*
 * Listener over a pair of SettingsStore values that calls refresh on the captured ToolManager for
 * every pair it receives. invoke forwards to onChange, which reads neither element. paramName in
 * the companion is decoded once, at class initialisation, and is not used by either method.
 */
package com.jetbrains.toolbox

/**
 * Refreshes the [ToolManager]; the received pair is not used.
 */
private class RefreshListener(private val toolManager: ToolManager) :
    Function1<Pair<SettingsStore, SettingsStore>, Unit> {

    companion object {
        private val paramName = decodeString(
            31,
            xorKeyChars("")
        )

        private fun xorKeyChars(keyChars: String): CharArray {
            val chars = keyChars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 34).toChar()
            }
            return chars
        }

        /**
         * Rewrites chars in place, XORing each char with decodeFactor combined with the key at
         * index % 7, and interns the result.
         */
        private fun decodeString(decodeFactor: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) return String(chars).intern()
                var char = chars[index]
                val key = when (index % 7) {
                    0 -> 2
                    1 -> 62
                    2 -> 62
                    3 -> 73
                    4 -> 78
                    5 -> 112
                    else -> 34
                }
                var xorChar = decodeFactor xor key
                var decodedChar = char.code xor xorChar
                val s31Chars = decodedChar.toChar()
                chars[index++] = s31Chars
            }
        }
    }

    override fun invoke(change: Pair<SettingsStore, SettingsStore>) {
        onChange(change)
    }

    /**
     * No comparison is made between the two stores, so a pair whose elements are equal still
     * triggers a full refresh.
     */
    fun onChange(change: Pair<SettingsStore, SettingsStore>) {
        toolManager.refresh()
    }
}
