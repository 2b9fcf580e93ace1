/*
 * Builds the info text logged after a response body is parsed successfully. It places three
 * fragments from its string table between the item label, the server address and the parsed
 * response. It is a () -> String, so the text is assembled only when invoke runs.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse

private val strings: Array<String> = decodeStringTable()

// Decodes the XOR-encoded string table.
private fun decodeStringTable(): Array<String> {
    val table = Array(3) { "" }
    var index = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = '\u0004'.code
    var position = -1
    while (true) {
        // The chunk walk stops once the position passes the end of the encoded text.
        position++
        table[index++] = decodeString(51, toXorChars(encoded.substring(position, position + chunkLength)))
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
        cs[0] = (cs[0].code xor 111).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (length > index) {
        val c = cs[index]
        val mask = when (index % 7) {
            0 -> 118
            1 -> 57
            2 -> 73
            3 -> 116
            4 -> 36
            5 -> 59
            else -> 111
        }
        cs[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
    return String(cs).intern()
}

internal class NotificationParsedMessage(
    private val local: LocalFeedItem,
    private val server: String,
    private val task: IntelliJApiUpdateNotificationResponse,
) : () -> String {
    override fun invoke(): String {
        // The parsed response appears through its string template form; the order is entry 0,
        // label, entry 2, server, entry 1, response.
        return "${strings[0]}${local.toDebugMessage()}${strings[2]}$server${strings[1]}$task"
    }
}
