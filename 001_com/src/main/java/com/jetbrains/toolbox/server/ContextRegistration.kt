/*
 * Ties one handler's HTTP context on a ServerHost's server to the base URL captured when the
 * handler was registered. This lets callers build the handler's absolute URL and detach the
 * handler later. fullUrl joins that base URL, the handler path and a relative part. toString shows
 * the joined URL next to the handler's display name, and unregister drops the context from the
 * shared server.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.FlowMarker
import com.sun.net.httpserver.HttpContext

class ContextRegistration(
    private val server: ServerHost,
    private val inheritedBaseUrl: String,
    private val handler: LocalHttpHandler,
    private val context: HttpContext
) {
    /**
     * Non-empty parts are joined with no separator. Parts "a", "", "c" give "ac" while no flow
     * markers are set, but only "a" once they are: the loop then keeps the first non-empty part,
     * bumps the FlowMarker count and stops.
     */
    fun fullUrl(relativeUrl: String): String {
        val markers = ServerHost.flowMarkers()
        val parts = listOf(
            inheritedBaseUrl.trimEnd(*charArrayOf()),
            handler.path.trimEnd(*charArrayOf()),
            relativeUrl.trimStart(*charArrayOf())
        )
        val nonEmptyParts = ArrayList<String>()
        for (part in parts) {
            if (part.isEmpty()) {
                continue
            }
            nonEmptyParts.add(part)
            if (markers != null) {
                FlowMarker.setCount(FlowMarker.count() + 1)
                break
            }
        }
        return nonEmptyParts.joinToString("")
    }

    fun unregister() {
        // Later requests under the handler's path no longer reach it, while other contexts on the
        // same server stay registered.
        server.server.removeContext(context)
    }

    override fun toString(): String {
        return buildString {
            append(strings[5])
            // Calling fullUrl here means rendering a registration can also bump the FlowMarker
            // count when markers are set.
            append(fullUrl(""))
            append(strings[2])
            append(handler.displayName)
            append(strings[1])
        }
    }

    companion object {
        /**
         * Seven slots, filled by two segments; the second segment starts at the slot index the
         * first one returns.
         */
        private val strings: Array<String> = Array(7) { "" }.also {
            val next = decodeSegment(it, 0, "", 11, 35)
            decodeSegment(it, next, "", 9, 110)
        }

        // Decodes the length-prefixed, XOR-encoded string constants.
        private fun decodeSegment(target: Array<String>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var next = start
            var chunkLength = firstLength
            var index = -1
            while (true) {
                index++
                target[next++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encoded.length) return next
                chunkLength = encoded[index].code
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x68).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 60
                    1 -> 122
                    2 -> 53
                    3 -> 5
                    4 -> 68
                    5 -> 32
                    else -> 104
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
