/*
 * Opens the first of two strings through the OS integration manager. Both strings are decoded once
 * on load: a packed literal is split into chunks, any single-character chunk is unmasked, and then
 * each character is XORed with a key built from the seed and its position.
 */
package views

import com.jetbrains.toolbox.OSIntegrationManager

// Strings are stored XOR-masked in one packed literal and decoded once on load.
private val urlStrings: Array<String> = run {
    val strings = Array(2) { "" }
    val packed = ""
    val length = packed.length
    var chunkLength = 29
    var index = 0
    var offset = -1
    while (true) {
        offset++
        strings[index++] = decodeUrlText(97, unmaskUrlText(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        // Each later chunk's length comes from the character just before it, which the next
        // offset++ skips.
        chunkLength = packed[offset].code
    }
    strings
}

fun openMenuUrl(uriHandler: OSIntegrationManager) {
    uriHandler.openUrl(urlStrings[0])
}

private fun unmaskUrlText(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x48).toChar()
    }
    return chars
}

private fun decodeUrlText(seed: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 89
            1 -> 122
            2 -> 49
            3 -> 15
            4 -> 18
            5 -> 36
            else -> 72
        }
        chars[position] = (chars[position].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}
