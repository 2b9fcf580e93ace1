/*
 * Holds suspend handlers under integer ids and calls them with each emitted value. Subscriptions
 * are added and removed through the HandlerRegistry exposed as registry, which writes to handlers
 * and nextId directly. emit runs the handlers one after another inside the caller's coroutine, and
 * it logs and swallows anything a handler throws. A companion string table supplies the log
 * prefix.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class EventEmitter<T> {

    /**
     * Keyed by subscription id. Because this is a ConcurrentHashMap, subscribe and unsubscribe can
     * change it while emit iterates, but an emit already in progress may or may not see those
     * changes.
     */
    internal val handlers = ConcurrentHashMap<Int, suspend (T) -> Unit>()

    /**
     * The next id to hand out; in this code only HandlerRegistry.subscribe advances it.
     */
    internal var nextId = 0

    val registry: ReadOnlyFlow<T> = HandlerRegistry(this)

    suspend fun emit(value: T) {
        val descriptors = ConfigReader.getDescriptors()
        for (handler in handlers.values) {
            // Each handler call is wrapped separately, so a throwing handler gets logged instead
            // of ending emit.
            try {
                handler(value)
            } catch (ex: Throwable) {
                Logger.error(ex, messages[0] + ex.message)
            }
            if (descriptors != null) break
        }
    }

    companion object {
        /**
         * Decoded once, with the same piece-cutting loop as the other tables. Each char is XORed
         * with 4 xor a mask picked by index % 7.
         */
        private val messages: Array<String> = run {
            val result = Array(2) { "" }
            var i: Int = 0
            val prefix = ""
            var prefixLength: Int = prefix.length
            var offsetIndex: Int = 23
            var serverOptions: Int = -1
            do {
                serverOptions++
                var l: Int = serverOptions + offsetIndex
                var partiallyDecodedString: String = prefix.substring(serverOptions, l)
                var key1: CharArray = prepareKey(partiallyDecodedString)
                val size2 = key1.size
                var result5: String
                var index = 0
                while (index < size2) {
                    val charCode = key1[index].code
                    val xorMask = when (index % 7) {
                        0 -> 84
                        1 -> 19
                        2 -> 31
                        3 -> 62
                        4 -> 123
                        5 -> 108
                        else -> 24
                    }
                    key1[index] = (charCode xor (4 xor xorMask)).toChar()
                    index++
                }
                result5 = String(key1).intern()
                result[i++] = result5
                serverOptions += offsetIndex
                if (serverOptions < prefixLength) {
                    offsetIndex = prefix[serverOptions].code
                } else {
                    break
                }
            } while (true)
            result
        }

        private fun prepareKey(input: String): CharArray {
            val key = input.toCharArray()
            // Single-char pieces get an extra XOR with 24 first.
            if (key.size < 2) {
                key[0] = (key[0].code xor 24).toChar()
            }
            return key
        }

    }
}
