/*
 * Wraps a Zga config and exposes named settings through getters whose keys come from a string
 * table decoded once, when the companion object initialises. Each getter looks up its key on the
 * wrapped config. isConfigured requires three of them to be non-empty, and equality and hashing
 * both go through the wrapped config so they stay consistent.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class ConfigWrapper(private val config: Zga) {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Each blob is a run of scrambled segments; every segment after the first is preceded by its length as a char
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(7)
            var count = 0
            // Each triple holds a blob, the length of its first segment and its key. Both blobs
            // fill one shared result array in order, so the seven slots must match the total
            // segment count.
            for ((blob, firstLength, key) in listOf(Triple("", 8, 94), Triple("", 6, 125))) {
                var length = firstLength
                var index = 0
                while (true) {
                    result[count++] = unscramble(key, unmask(blob.substring(index, index + length)))
                    index += length
                    if (index >= blob.length) break
                    length = blob[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every seven characters and is combined with the key, e.g. key
                // 94 at index 0 gives 94 xor 74 = 20.
                val salt = when (index % 7) {
                    0 -> 74
                    1 -> 74
                    2 -> 5
                    3 -> 114
                    4 -> 11
                    5 -> 38
                    else -> 53
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    val rootNode: Zga
        get() = config.Za()

    fun isConfigured(): Boolean {
        return getName() != "" && getPath() != "" && getUrl() != ""
    }

    fun getName(): String = config.Zc(strings[3]).getStringOrDefault()
    fun getPath(): String = config.Zc(strings[6]).getStringOrDefault()
    fun getUrl(): String = config.Zc(strings[0]).getStringOrDefault()
    fun getHost(): String = config.Zc(strings[2]).getStringOrDefault()
    fun getTimeout(): Long = config.Zc(strings[4]).Za(0L)

    override fun equals(other: Any?): Boolean {
        return config == (other as? ConfigWrapper)?.config
    }

    override fun hashCode(): Int = config.hashCode()
}
