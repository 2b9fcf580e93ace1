/*
 * Turns an incoming URI or request into a launched task and exposes a read-only queue of item ids.
 * handleUri pulls one query parameter and, only when it is present, logs it and launches a
 * DownloadTask. handleRequest launches a ResolveTask for whatever properties it gets. Both tasks
 * receive this handler itself along with their input.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.net.URI
import org.tinylog.a.W7

class UriHandler(
    private val verifier: SignatureVerifier,
    private val client: Config,
    private val settings: Settings,
    private val handlers: List<RequestHandler>,
    private val notifier: Notifier
) {
    /**
     * This mutable queue is owned here; outside code sees it only through the read-only view from
     * getStateFlow.
     */
    private val stateFlow = Queue<ItemId>()

    fun handleUri(uri: String) {
        // java.net.URI throws URISyntaxException on a malformed string, and that exception is not
        // caught here; a missing parameter yields null, and then the call does nothing.
        val appId = URI(uri).queryParameters()[strings[0]]
        if (appId != null) {
            W7.b(strings[7] + appId)
            CoroutineLauncher.launch(DownloadTask(this, appId))
        }
    }

    fun handleRequest(properties: fR) {
        CoroutineLauncher.launch(ResolveTask(this, properties))
    }

    fun getStateFlow(): ReadOnlyQueue<ItemId> = stateFlow.getFlow()

    companion object {
        // The string table is kept XOR-encoded in two length-prefixed segments and decoded on class load.
        private val strings: Array<String> = unpackStrings()

        // The first entry of each segment has a fixed length, each later entry's length is the
        // char code just before it, and the two segments together fill nine slots.
        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var count = 0
            for ((packed, firstLength, key) in listOf(Triple("", 3, 38), Triple("", 28, 82))) {
                var length = firstLength
                var index = 0
                while (true) {
                    table[count++] = decode(key, prepare(packed.substring(index, index + length)))
                    index += length
                    if (index >= packed.length) break
                    length = packed[index++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with the key combined with a mask chosen by position modulo 7, so
            // position 8 uses the same mask as position 1.
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 86
                    1 -> 91
                    2 -> 82
                    3 -> 75
                    4 -> 44
                    5 -> 121
                    else -> 99
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
