/*
 * Turns incoming URIs and fR messages into background work. handleUri pulls one query parameter
 * from the URI and, if present, launches a RemoteFetchTask with its value. handleMessage launches
 * a LookupDispatcher for every message. Both tasks are given this handler. asFlow exposes the
 * registry's PackageInfo flow to observers. Query keys and log text come from the companion's
 * string table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.net.URI
import org.tinylog.a.W7

internal class UriHandler(
    private val settings: CertChainValidator,
    private val paths: StateManager,
    private val storage: UpdateChecker,
    private val providers: List<Listener>,
    private val notifier: Logger,
) {

    /**
     * Holds PackageInfo values; outside code only sees them through asFlow.
     */
    private val observable = ListenerRegistry<PackageInfo>()

    fun handleUri(uriString: String) {
        // A malformed string makes the URI constructor throw before any lookup, and the exception
        // reaches the caller.
        val queryParams = parseQueryParams(URI(uriString))
        val endpoint = queryParams[strings[7]]

        // If the parameter is absent, nothing is logged and no task is launched.
        if (endpoint != null) {
            W7.i.b("${strings[0]}$endpoint")

            // Each matching call builds a new RemoteFetchTask, so the same URI handled twice
            // creates two tasks.
            CoroutineLauncher.launch(RemoteFetchTask(this, endpoint))
        }
    }

    fun handleMessage(message: fR) {
        // There is no filtering: every message goes to a new LookupDispatcher.
        CoroutineLauncher.launch(LookupDispatcher(this, message))
    }

    val asFlow: StateFlow<PackageInfo>
        get() = observable.flow

    companion object {
        private val strings: Array<String> = unpack()

        // The string table is packed into length-prefixed segments; only the first segment's length is given apart.
        private fun unpack(): Array<String> {
            val table = ArrayList<String>(9)
            // Entries from the first call come before those from the second, which fixes the
            // indexes used above.
            readSegments("", 28, 32, table)
            readSegments("", 3, 69, table)
            return table.toTypedArray()
        }

        private fun readSegments(packed: String, firstLength: Int, key: Int, table: MutableList<String>) {
            var length = firstLength
            var position = 0
            while (true) {
                table.add(decode(key, prepare(packed.substring(position, position + length))))
                position += length
                if (position >= packed.length) return
                length = packed[position].code
                position++
            }
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only a one-char segment is flipped with 0x72 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 96
                    1 -> 15
                    2 -> 2
                    3 -> 11
                    4 -> 89
                    5 -> 55
                    else -> 114
                }
                // Each char is XORed with key XOR a mask chosen by index mod 7; index 3 uses mask
                // 11.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
