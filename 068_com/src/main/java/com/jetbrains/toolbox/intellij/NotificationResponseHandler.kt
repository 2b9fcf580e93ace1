/*
 * Turns an HTTP response from the local server into a parsed notification response, or null.
 * invoke checks for status 200 and requires a body. It then binds the body to scope cancellation,
 * reads it with readResponseString and decodes it with the jsonx serializer. Each rejection logs a
 * warning built by one of the message classes, and any exception is logged and turned into null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.jsonx
import okhttp3.Response
import org.tinylog.kotlin.Logger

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
        position++
        table[index++] = decodeString(17, toXorChars(encoded.substring(position, position + chunkLength)))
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
        cs[0] = (cs[0].code xor 54).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (length > index) {
        val c = cs[index]
        val mask = when (index % 7) {
            0 -> 47
            1 -> 89
            2 -> 37
            3 -> 28
            4 -> 30
            5 -> 119
            else -> 54
        }
        cs[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
    return String(cs).intern()
}

internal class NotificationResponseHandler(
    private val response: Response,
    private val scope: ReleasingCoroutineScope,
    private val local: LocalFeedItem,
    private val server: String,
) : () -> IntelliJApiUpdateNotificationResponse? {
    override fun invoke(): IntelliJApiUpdateNotificationResponse? {
        return try {
            // Only 200 is accepted; any other code, including other 2xx codes, is logged and gives
            // null.
            if (response.code != 200) {
                Logger.warn(NotificationResponseCodeMessage(local, server, response))
                return null
            }

            val body = response.body ?: run {
                Logger.warn(NotificationMissingBodyMessage(local, server))
                return null
            }

            // Binding closes the body on cancellation or release, which unblocks a read in
            // progress.
            scope.bindCancellation(body)
            // Null here means cancellation or a body that is empty or only spaces, and it is
            // returned without logging.
            val payload = scope.readResponseString(body.byteStream()) ?: return null
            val task = jsonx.decodeFromString(IntelliJApiUpdateNotificationResponse.serializer(), payload)
            Logger.info(NotificationParsedMessage(local, server, task))
            task
        } catch (cause: Throwable) {
            val summary = "${strings[0]}${local.toDebugMessage()}${strings[2]}$server${strings[1]}${cause.message}"
            Logger.info { summary }
            Logger.debug(cause) { summary }
            null
        }
    }
}
