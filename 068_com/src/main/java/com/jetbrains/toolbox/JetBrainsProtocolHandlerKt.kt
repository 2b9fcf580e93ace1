/*
 * Exposes one scheme constant built at file load by `readString`. Each char of a packed string is
 * XORed with seed 26 and a seven-entry key cycle, and a one-char string gets an extra 0x27 XOR
 * first.
 */
@file:JvmName("JetBrainsProtocolHandlerKt")

package com.jetbrains.toolbox

@JvmField
val JETBRAINS_PROTOCOL_SCHEME = readString()

// strings decryption
private fun readString(): String {
    val seed = 26
    val value = "".toCharArray().apply {
        if (size < 2) {
            this[0] = (this[0].code xor 0x27).toChar()
        }
        for (i in this.indices) {
            this[i] = (this[i].code xor (seed xor when (i % 7) {
                0 -> 87
                1 -> 95
                2 -> 31
                3 -> 108
                4 -> 43
                5 -> 6
                else -> 39
            })).toChar()
        }
    }
    return String(value).intern()
}
