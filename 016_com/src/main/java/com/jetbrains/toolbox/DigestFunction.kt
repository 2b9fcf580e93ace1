/*
 * Turns a fixed input string into a prefixed hex digest, and implements
 * java.util.function.Function so it can be passed wherever a mapping function is expected. The
 * digest algorithm name and the prefix both come from a string table that the companion decodes
 * once.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class DigestFunction(private val input: String) : Function<String, String> {
    /**
     * The argument is ignored. The result depends only on the constructor's input, which is hashed
     * as UTF-8 bytes and hex-encoded by FileUtils.
     */
    override fun apply(github: String): String {
        // getInstance returns a fresh digest for each call, so concurrent calls share no digest
        // state. An unknown algorithm name raises NoSuchAlgorithmException.
        val digest = MessageDigest.getInstance(strings[2])
        digest.update(input.toByteArray(Charsets.UTF_8))
        val key = FileUtils.bytesToHex(digest.digest())
        return strings[0] + key
    }

    companion object {
        private val strings:Array<String> = decodeStrings()
    }
}

// Builds the string table from its two encoded parts.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(5)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 11
    var offset = -1
    var key = 54
    var secondPart = false
    while (true) {
        offset++
        decoded[count++] = decodeChunk(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = data[offset].code
        } else if (!secondPart) {
            secondPart = true
            data = ""
            length = data.length
            chunkLength = 44
            offset = -1
            key = 79
        } else {
            break
        }
    }
    return decoded as Array<String>
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 46
            1 -> 97
            2 -> 105
            3 -> 80
            4 -> 66
            5 -> 10
            else -> 4
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
