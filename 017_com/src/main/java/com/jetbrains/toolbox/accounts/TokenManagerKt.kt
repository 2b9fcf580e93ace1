/*
 * Clears a keychain entry and fills a four-slot string table at load time. Each block is cut into
 * chunks, and every character is XORed with the block key combined with a position mask.
 */
@file:JvmName("TokenManagerKt")

package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Keychain

/**
 * Overwrites the value stored under [key] in [service] with an empty string.
 */
fun Keychain.resetInKeychain(key: String, service: String = decodedStrings[2]) {
    writeToKeychain(key, "", service)
}

// Encoded string table: two blocks of length-prefixed chunks, each decoded with its own key.
private val decodedStrings: Array<String> = Array(4) { "" }.also {
    val count = decodeBlock(it, 0, "", 6, 19)
    // The second block starts at the index the first returned, so both blocks fill consecutive
    // slots.
    decodeBlock(it, count, "", 7, 79)
}

private fun decodeBlock(target: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var count = start
    var offset = 0
    var length = firstLength
    while (true) {
        target[count++] = decodeStringHelper(key, prepareChars(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
            return count
        }
        // Later chunk lengths come from the character just before each chunk, which is then
        // skipped.
        length = data[offset].code
        offset++
    }
}

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Single-character chunks get an extra XOR with 0x3e first.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
    }
    return chars
}

private fun decodeStringHelper(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every seven characters, so index 8 uses 80.
        val mask = when (index % 7) {
            0 -> 35
            1 -> 80
            2 -> 16
            3 -> 10
            4 -> 125
            5 -> 125
            else -> 62
        }
        // With key 19 and mask 35, each character is XORed with 48.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
