/*
 * Executes an OkHttp call synchronously and turns any failure into a logged null result. The class
 * is a function object, so it can be run inside runInterruptible. Its three-entry string table
 * supplies the log fragments placed around the item label, server address and exception message.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import okhttp3.Call
import okhttp3.Response
import org.tinylog.kotlin.Logger

private val strings: Array<String> = decodeStringTable()

// Decodes the XOR-encoded string table.
private fun decodeStringTable(): Array<String> {
    val table = Array(3) { "" }
    var index = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = '\u0002'.code
    var position = -1
    // Each chunk's length is read from the character that follows the previous chunk; the loop
    // ends once the position passes the end.
    while (true) {
        position++
        table[index++] = decodeString(104, toXorChars(encoded.substring(position, position + chunkLength)))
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
        cs[0] = (cs[0].code xor 99).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (length > index) {
        val c = cs[index]
        val mask = when (index % 7) {
            0 -> 82
            1 -> 15
            2 -> 123
            3 -> 28
            4 -> 88
            5 -> 93
            else -> 99
        }
        cs[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
    return String(cs).intern()
}

internal class NotificationCallExecutor(
    private val call: Call,
    private val local: LocalFeedItem,
    private val server: String,
) : () -> Response? {
    /**
     * Throwable is caught, so interruption and cancellation also come back as null. A summary is
     * logged at info level and the full exception only at debug level.
     */
    override fun invoke(): Response? {
        return try {
            call.execute()
        } catch (cause: Throwable) {
            val summary = "${strings[2]}${local.toDebugMessage()}${strings[1]}$server${strings[0]}${cause.message}"
            Logger.info { summary }
            Logger.debug(cause) { summary }
            null
        }
    }
}
