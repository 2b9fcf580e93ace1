/*
 * Builds the warning text logged when a 200 response has no body. It combines two fragments from
 * its string table with the item label and server address. As a () -> String, it can be handed to
 * the logger, and its text is assembled when invoke runs.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

private val strings: Array<String> = decodeStringTable()

// Decodes the XOR-encoded string table.
private fun decodeStringTable(): Array<String> {
    val table = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = '1'.code
    var position = -1
    while (true) {
        // The first chunk uses the initial length; each later length is the character after the
        // previous chunk.
        position++
        table[index++] = decodeString(61, toXorChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            return table
        }
        chunkLength = encoded[position].code
    }
}

private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 89).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (length > index) {
        val c = cs[index]
        val mask = when (index % 7) {
            0 -> 43
            1 -> 119
            2 -> 80
            3 -> 68
            4 -> 99
            5 -> 81
            else -> 89
        }
        cs[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
    return String(cs).intern()
}

internal class NotificationMissingBodyMessage(
    private val local: LocalFeedItem,
    private val server: String,
) : () -> String {
    /**
     * The order is entry 1, item label, entry 0, then server address.
     */
    override fun invoke(): String {
        return "${strings[1]}${local.toDebugMessage()}${strings[0]}$server"
    }
}
