/*
 * Posts a request to one connection carrying the product code and build number of a FeedItem, then
 * hands a matching response to the UpdateManager. execute() is reached through the base class's
 * sendRequest(), and equality with other tasks comes from the connection id. A null response ends
 * the task quietly, a response with any other status is only logged, and an accepted one is
 * processed in a separately launched coroutine. The nine-entry message table is decoded from two
 * length-prefixed segments with keys 101 and 106.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.AppItem
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.model.FeedItem

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

internal class ServerConnectTask(val settings: UpdateManager, local: AppItem, private val state: FeedItem) : AbstractConnectionTask(local) {

    companion object {
        // Message table unpacked from two length-prefixed segments, each decoded with its own key.
        private val messages2: Array<String> = run {
            // Nine slots, filled in order across both segments.
            val result = arrayOfNulls<String>(9)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 0x12
            var key = 101
            var second = false
            var pos = -1
            // Both segments start with a first piece length of 18 (0x12); later lengths come from
            // the char after each piece.
            while (true) {
                pos++
                result[count++] = decode(key, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = packed[pos].code
                    continue
                }
                // The second segment is read exactly once, then the loop stops.
                if (second) break
                second = true
                packed = ""
                length = packed.length
                chunk = 0x12
                key = 106
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 101, index 2 picks mask 49, so that char is XORed with 101 xor 49 = 84.
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 103
                    2 -> 49
                    3 -> 3
                    4 -> 110
                    5 -> 53
                    else -> 38
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override suspend fun execute() {
        // A null result from postRequest ends execute with no log written here.
        val response: UpdateResult = postRequest(
            connection,
            messages2[4],
            RequestData2(state.productCode(), state.buildNumber()),
        ) ?: return
        // Only a status exactly equal to table entry 8 proceeds; any other status is logged at
        // info level with the connection's display name and version.
        if (response.status() != messages2[8]) {
            Logger.info("${messages2[6]}${connection.displayName()} ${connection.displayVersion()}${messages2[0]}")
            return
        }
        // Launched in GlobalScope, so execute returns without waiting for handle, and that work is
        // not cancelled along with the caller's coroutine.
        GlobalScope.launch { settings.handle(response) }
    }

    /**
     * Table entry 3, then the presentable name, then a closing parenthesis.
     */
    override fun toString(): String =
        "${messages2[3]}${presentableName(connection)})"
}
