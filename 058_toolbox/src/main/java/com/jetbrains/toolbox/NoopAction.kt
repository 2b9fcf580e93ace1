/*
 * Despite the object's name, this removes one flag from a PropertiesFile. The flag name is the
 * second of two strings decoded once at object initialization, and invoke forwards to apply.
 */
package com.jetbrains.toolbox

/**
 * Removes a flag from a properties file.
 */
internal object NoopAction : (PropertiesFile) -> Unit {

    override fun invoke(p1: PropertiesFile) = apply(p1)

    fun apply(q: PropertiesFile) {
        q.removeFlag(strings[1])
    }

    private val strings: Array<String> = decodeStrings("", 2, 13, 2)

    /** Decodes the length-prefixed chunks of [encoded]; the first chunk is [firstLength] chars long. */
    private fun decodeStrings(encoded: String, firstLength: Int, key: Int, count: Int): Array<String> {
        val result = arrayOfNulls<String>(count)
        var slot = 0
        var chunkLength = firstLength
        var index = 0
        while (true) {
            result[slot++] = decrypt(key, prepareChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= encoded.length) break
            // The next length is read from the char after each chunk and that char is then
            // skipped, so a chunk's text always starts one position past its length char.
            chunkLength = encoded[index].code
            index++
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 2).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 98
                1 -> 114
                2 -> 32
                3 -> 29
                4 -> 77
                5 -> 26
                else -> 2
            }
            // With key 13, position 0 is XORed with 13 xor 98 = 111. The mask sequence repeats
            // every 7 chars, so position 7 uses 98 again.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
