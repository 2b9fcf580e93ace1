/*
 * Base for handlers that subclasses drive through onStart and onEvent, while the base holds two
 * pieces of shared state. One is a ListenerRegistry of ChangeType values, which outside code
 * reaches only as an Observable through getTaskSource. The other is an atomically held list of
 * Project subscribers, which outside code reads through the subscribers property.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class EventHandlerBase {
    abstract fun onStart()
    abstract fun onEvent(event: ChangeEvent)

    /**
     * Protected so that subclasses can publish through the registry, while callers outside the
     * class get the Observable below.
     */
    protected val taskChannel: ListenerRegistry<ChangeType> = ListenerRegistry()

    fun getTaskSource(): Observable<ChangeType> {
        return this.taskChannel.getView()
    }

    /**
     * Starts as an empty list, so subscribers never returns null. The AtomicReference lets a
     * subclass swap in a whole new list while each reader gets the current one in a single get.
     */
    protected val subscriberRef: AtomicReference<List<Project>> = AtomicReference<List<Project>>(emptyList())

    val subscribers: List<Project>
        get() = subscriberRef.get()

    companion object {
        private val label = decrypt(87, prepareChars(""))

        // Single-character entries get an extra xor before decoding
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A lone character is xored with 0x13 before the regular mask pass.
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string with the given key and a 7-step mask
        private fun decrypt(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 109
                    2 -> 106
                    3 -> 47
                    4 -> 76
                    5 -> 124
                    else -> 19
                }
                // With key 87, the first character is xored with 87 xor 97 = 54.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
