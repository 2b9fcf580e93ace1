/*
 * Parses incoming protocol URLs and routes each one to the first registered ProtocolHandler that
 * accepts it. The expected scheme is a constant built when the file loads. Log-message prefixes
 * come from a companion table built the same way, with its own key and masks. handle goes through
 * parsing, then the scheme check, then the handler search, then delegation. Each failed step logs
 * and returns without throwing.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Built from the string passed below with key 53, using the position-masked XOR in decodeScheme.
 */
@JvmField
val JETBRAINS_PROTOCOL_SCHEME: String = decodeScheme(53, prepareSchemeChars(""))

private fun prepareSchemeChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // A one-character input gets an extra XOR with 0x62 first.
        chars[0] = (chars[0].code xor 0x62).toChar()
    }
    return chars
}

private fun decodeScheme(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // For example, index 3 uses mask 35, so the character is XOR-ed with 35 xor 53.
        val mask = when (index % 7) {
            0 -> 42
            1 -> 124
            2 -> 50
            3 -> 35
            4 -> 18
            5 -> 26
            else -> 98
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Forwards protocol URL to suitable ProtocolHandlers
 */
class JetBrainsProtocolHandler(private val protocolHandlers: List<ProtocolHandler>) {

    companion object {
        /**
         * Filled when the companion initializes, so it is ready before handle reads any log
         * prefix.
         */
        private val decodedStrings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Five slots; the first block fills from 0, and the second continues at the returned
            // count.
            val strings = arrayOfNulls<String>(5)
            val count = decodeBlock("", 26, 115, strings, 0)
            decodeBlock("", 19, 21, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Splits [block] into length-prefixed segments and decodes each one into [target] from [start] on.
         * Returns the index after the last decoded entry.
         */
        private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var segmentLength = firstLength
            var index = 0
            while (true) {
                // Same layout as the top-level file's decoder: each later segment's length is the
                // code of the character just before it.
                target[count++] = decodeString(key, prepareChars(block.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= block.length) return count
                segmentLength = block[index].code
                index++
            }
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // One-character segments get an extra XOR with 0x2a.
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 82
                    1 -> 31
                    2 -> 90
                    3 -> 63
                    4 -> 94
                    5 -> 77
                    else -> 42
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Processes URL message and delegates it to the first ProtocolHandler that can handle it
     * @param protocolUrl URL message with the [JETBRAINS_PROTOCOL_SCHEME] scheme
     */
    suspend fun handle(protocolUrl: String) {
        // A malformed string makes the URI constructor throw; the message is logged and handling
        // stops.
        val uri = try {
            URI(protocolUrl)
        } catch (e: Throwable) {
            Logger.warn(decodedStrings[0] + e.message)
            return
        }

        // Exact string comparison, so a URI with no scheme (null) also fails this check and is
        // logged.
        if (uri.scheme != JETBRAINS_PROTOCOL_SCHEME) {
            Logger.info(decodedStrings[1] + uri.scheme)
            return
        }

        // List order sets priority: the first handler whose canHandle returns true wins, and later
        // handlers are not asked.
        val handler = protocolHandlers.find { it.canHandle(uri) }
        if (handler == null) {
            Logger.error(decodedStrings[3] + protocolUrl)
            return
        }

        // Suspends until the chosen handler finishes; exceptions from it reach the caller.
        handler.handle(uri)
    }
}
