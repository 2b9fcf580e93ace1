/*
 * Picks one of two architecture names decoded lazily from packed data. The first name is chosen
 * when the environment reports arm64, or when it reports macOS and the process runs translated,
 * and the second name otherwise. Because invoke returns getArchitecture, the object can serve as a
 * no-argument String function.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs

object TranslatedArchProvider : Function0<String> {
    // The packed data holds length-prefixed chunks, each decoded on its own
    private val strings: Array<String> by lazy {
        val result = Array(2) { "" }
        var index = 0
        val data = ""
        val length = "".length
        // Chunks start at length 5, and each later length is the code of the char that follows the
        // previous chunk, so at most 2 chunks fit the result array.
        var chunk = 5
        var pos = -1
        while (true) {
            pos++
            result[index++] = decryptString(98, toXorChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) break
            chunk = data[pos].code
        }
        result
    }

    override fun invoke() : String {
        return getArchitecture()
    }

    fun getArchitecture(): String =
        if (AppEnvironment.getInstance().isArm64 || AppEnvironment.getInstance().isMac && NativeInteropMacOs.processIsTranslated())
            strings[0]
        else
            strings[1]

    private fun toXorChars(it: String): CharArray {
        val result = it.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 82).toChar()
        }
        return result
    }

    /**
     * The key is chosen by pos % 7, so, for example, pos 8 reuses the key for pos 1.
     */
    private fun decryptString(seed: Int, chars: CharArray): String {
        val length = chars.size
        for (pos in 0 until length) {
            val key = 
            when (pos % 7) {
                0 -> 96
                1 -> 97
                2 -> 1
                3 -> 89
                4 -> 95
                5 -> 12
                else -> 82
            }
            chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
        }
         return String(chars).intern()
    }
}
