/*
 * Lets handlers subscribe to values of type T and delivers each emitted value to every registered
 * handler. Subscribing through slot stores the handler under a fresh integer id and returns a
 * Subscription holding that id, which remove later uses to drop it. Invoking the signal runs the
 * handlers one after another, suspending on each, and logs any exception so the remaining handlers
 * still run.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class Signal<T> {

    private val listeners = ConcurrentHashMap<Int, suspend (T) -> Unit>()
    private var listenerId = 0

    val slot: Slot<T> = object : Slot<T>() {
        override fun invoke(handler: suspend (T) -> Unit): Subscription<T> {
            // also hands back the id from before the increment, so the first subscription gets 0
            // and the next gets 1.
            return Subscription(this, listenerId.also {
                listeners[listenerId] = handler
                listenerId++
            })
        }

        override fun remove(subscription: Int) {
            listeners.remove(subscription)
        }
    }

    suspend operator fun invoke(value: T) {
        // ConcurrentHashMap iteration is weakly consistent, so handlers added or removed during
        // delivery may or may not be called for this value.
        for (listener in listeners.values) {
            try {
                listener(value)
            } catch (e: Throwable) {
                Logger.error(e, decodedStrings[1] + e.message)
            }
        }
    }

    companion object {
        private val decodedStrings: Array<String> = decodeStrings()

        // Splits the encoded table into length-prefixed chunks and decodes each one.
        private fun decodeStrings(): Array<String> {
            val data = ""
            val strings = arrayOfNulls<String>(2)
            var index = 0
            var chunkLength = 47
            var pos = -1
            while (true) {
                pos++
                strings[index++] = decode(120, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) break
                // The character after each chunk gives the length of the next chunk.
                chunkLength = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 113
                    1 -> 11
                    2 -> 88
                    3 -> 14
                    4 -> 108
                    5 -> 32
                    else -> 71
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
