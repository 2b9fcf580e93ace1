/*
 * Each call registers a one-shot handler. It builds a SignalEntryHandler bound to the request
 * sender, the supplied action and a fresh id from getNextId, then subscribes it in the handler
 * registry and returns whatever subscribe returns. SignalEntryHandler later runs the action only
 * if it can remove that id from sender.handlers.
 */
package com.jetbrains.toolbox

class SignalDispatcher(
    private val registry: HandlerRegistry,
    private val sender: RequestSender,
    private val action: suspend (Any?) -> Unit
) {
    companion object {
        private val strings = mutableMapOf<Int, String>()
        init {
            // Packed entries; every entry after the first is preceded by its length
            val packed = ""
            var segmentLength = '\n'.code
            var pos = -1
            while (true) {
                pos++
                strings[strings.size] = decode(packed.substring(pos, pos + segmentLength))
                pos += segmentLength
                if (pos >= packed.length) break
                segmentLength = packed[pos].code
            }
        }

        // Decodes one entry of the packed string table
        private fun decode(s: String): String {
                val chars = s.toCharArray()
                val len = chars.size

                if (len < 2) chars[0] = (chars[0].code xor 0x6c).toChar()

                for (i in chars.indices) {
                    val c = chars[i]
                    val th = i % 7
                    val xor = when (th) {
                        0 -> 0x67
                        1 -> 0x50
                        2 -> 0x60
                        3 -> 0x54
                        4 -> 0x6b
                        5 -> 0xa
                        else -> 0x6c
                    }
                    // Each character is XORed with a fixed constant combined with a key chosen by
                    // its index mod 7, so the key pattern repeats every seven characters.
                    chars[i] = (c.code xor (115 xor xor)).toChar()
                }

                // intern returns the JVM's canonical String instance, so equal decoded entries
                // share one object.
                return String(chars).intern()
            }
    }
    suspend operator fun invoke() = registry.subscribe(
        SignalEntryHandler(
            sender,
            action,
            sender.getNextId()
        )
    )
}
