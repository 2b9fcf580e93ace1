/*
 * Stateless singleton callback that turns notifications off on any SettingsStore it is invoked
 * with. Being an object, one instance is shared by all callers. invoke only delegates to
 * disableFeature, and paramName is built once, on first use of the object.
 */
package com.jetbrains.toolbox

private object FlagDisabler : Function1<SettingsStore, Unit> {

    private val paramName = decodeString(
        27,
        xorKeyChars("")
    )

    private fun xorKeyChars(keyChars: String): CharArray {
        val chars = keyChars.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 53).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with decodeFactor combined with the key for index % 7. For example, index
     * 8 uses the same key as index 1.
     */
    private fun decodeString(decodeFactor: Int, chars: CharArray): String {
        var index = 0
        while (true) {
            if (index >= chars.size) return String(chars).intern()
            var char = chars[index]
            val key = when (index % 7) {
                0 -> 108
                1 -> 44
                2 -> 24
                3 -> 82
                4 -> 2
                5 -> 28
                else -> 53
            }
            var xorChar = decodeFactor xor key
            var decodedChar = char.code xor xorChar
            val s27Chars = decodedChar.toChar()
            chars[index++] = s27Chars
        }
    }

    override fun invoke(settings: SettingsStore) {
        disableFeature(settings)
    }

    fun disableFeature(settings: SettingsStore) {
        // Always passes false; calling it twice leaves the same state as calling it once.
        settings.setNotifications(false)
    }
}
