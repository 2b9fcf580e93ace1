package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Updates a JSON object and one of its child objects, then stores the child back under a key.
 */
internal object ResponseHeaderSetter : (fR) -> Unit {

    override fun invoke(r: fR) {
        apply(r)
    }

    fun apply(r: fR) {
        r.g(strings[4])
        val d = r.a(strings[1]).asObject()
        d.g(strings[2])
        r.c(strings[0], d)
    }

    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(5)
        val next = decodeInto(result, 0, "", 6, 59)
        decodeInto(result, next, "", 3, 87)
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    /**
     * Decodes the length-prefixed chunks of [encoded] into [target] from [start] on; the first chunk is
     * [firstLength] chars long. Returns the next free slot.
     */
    private fun decodeInto(target: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
        var slot = start
        var chunkLength = firstLength
        var index = 0
        while (true) {
            target[slot++] = decrypt(key, prepareChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= encoded.length) return slot
            chunkLength = encoded[index].code
            index++
        }
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x66).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 124
                1 -> 7
                2 -> 66
                3 -> 24
                4 -> 125
                5 -> 37
                else -> 102
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
