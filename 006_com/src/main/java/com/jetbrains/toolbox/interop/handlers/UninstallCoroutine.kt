/*
 * Hands an uninstall request to the GUI by sending the feed item and its feedback config, paired
 * in one ItemPair, on the host's event channel. The file also decodes four strings from two
 * literals. The first literal uses key 78 with an initial chunk length of 4, and the second uses
 * key 17 with an initial length of 12.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.ItemPair
import com.jetbrains.toolbox.NativeGuiContext
import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.ServiceConfig

internal suspend fun uninstall(host: NativeGuiContext, item: FeedItem2<*>, uninstallFeedback: ServiceConfig) {
    host.eventChannel().send(ItemPair<FeedItem2<*>, ServiceConfig>(item, uninstallFeedback))
}

private val strings: Array<String> = unpackStrings()

// Decodes two packed literals of length-prefixed chunks, each with its own key
@Suppress("UNCHECKED_CAST")
private fun unpackStrings(): Array<String> {
    val result = arrayOfNulls<String>(4)
    var index = 0
    var packed = ""
    var length = packed.length
    var chunkLength = '\u0004'.code
    var key = 78
    var offset = -1
    var lastPart = false
    while (true) {
        offset++
        result[index++] = decodeString(key, decodeChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = packed[offset].code
            continue
        }
        if (lastPart) {
            break
        }
        packed = ""
        length = packed.length
        chunkLength = '\u000c'.code
        key = 17
        offset = -1
        lastPart = true
    }
    return result as Array<String>
}

private fun decodeChars(_chars: String): CharArray {
    val chars = _chars.toCharArray()
    // Only single-char chunks get the extra XOR with 3; longer chunks go straight to decodeString.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 3).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // For example, index 10 gives 10 % 7 = 3, so that char is XORed with the key and with 78.
        chars[i] = (chars[i].code xor key xor when (i % 7) {
            0 -> 125
            1 -> 44
            2 -> 87
            3 -> 78
            4 -> 108
            5 -> 56
            else -> 3
        }).toChar()
    }
    return chars.concatToString().intern()
}
