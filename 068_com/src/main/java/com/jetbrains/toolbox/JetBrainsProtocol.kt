/*
 * Computes the exported scheme constant at load time by running a character array through a
 * single-character XOR step and then a position-keyed XOR pass.
 */
@file:JvmName("JetBrainsProtocolHandlerKt")

package com.jetbrains.toolbox

@Suppress("SpellCheckingInspection")
@JvmField
val JETBRAINS_PROTOCOL_SCHEME: String = decodeChunk(77, unmaskShortChunk(""))

private fun unmaskShortChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
    }
    return chars
}

// Reverses the per-position XOR masking of an obfuscated string.
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Salts repeat every seven positions, so index 8 reuses index 1's salt, 91.
        val salt = when (index % 7) {
            0 -> 23
            1 -> 91
            2 -> 32
            3 -> 92
            4 -> 127
            5 -> 66
            else -> 18
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    // Interning returns the pooled canonical instance of the decoded text.
    return String(chars).intern()
}
