/*
 * Exposes an EventEmitter's handler map as a ReadOnlyFlow. subscribe stores a handler under the
 * emitter's next id and returns a ResourceHandle carrying that id. unsubscribe removes a handler
 * by id. dispatch wraps the registry and the handler in a SignalDispatcher and passes it to BR.a.
 * The registry keeps no state of its own; everything lives in the emitter it was built with.
 */
package com.jetbrains.toolbox

import c.a.BR

class HandlerRegistry<T> internal constructor(
    private val emitter: EventEmitter<T>,
) : ReadOnlyFlow<T> {

    override fun subscribe(handler: suspend (T) -> Unit): ResourceHandle<T> {
        // The id is captured before the increment, so the handle gets the key the handler was
        // stored under. Ids handed out here are not reused, because this is the only place nextId
        // changes.
        val id = emitter.nextId
        emitter.handlers[emitter.nextId] = handler
        emitter.nextId++
        return ResourceHandle(this, id)
    }
    override fun unsubscribe(subscription: Int) {
        // Removing an id that is absent or already removed does nothing.
        emitter.handlers.remove(subscription)
    }

    override fun dispatch(handler: suspend (T) -> Unit) {
        BR.a(null, SignalDispatcher(this, handler, null), 1, null)
    }
    companion object {
        /**
         * A two-slot table decoded the same way as in EventEmitter, but using 5 xor a per-index
         * mask.
         */
        private val messages: Array<String> = run {
            val arrayIndex = Array<String>(2) { "" }
            var counter = 0
            val buffer = ""
            var length = buffer.length
            var leftKeyPart = 7
            var offset = -1
            do {
                offset++
                var value = buffer.substring(offset, offset + leftKeyPart)
                var charArrayKey = prepareKey(value)
                val keyCopy = charArrayKey.size
                // At index 8, 8 % 7 = 1 picks 10, and the char is XORed with 5 xor 10 = 15.
                for (xorIndex in 0 until keyCopy) {
                    val currentChar = charArrayKey[xorIndex].code
                    val xorMask = when (xorIndex % 7) {
                        0 -> 77
                        1 -> 10
                        2 -> 59
                        3 -> 6
                        4 -> 97
                        5 -> 105
                        else -> 73
                    }
                    charArrayKey[xorIndex] = (currentChar xor (5 xor xorMask)).toChar()
                }
                var decodedValue = String(charArrayKey).intern()
                arrayIndex[counter++] = decodedValue
                offset += leftKeyPart
                if (offset < length) {
                    leftKeyPart = buffer[offset].code
                    continue
                }
                break
            } while (true)
            arrayIndex
        }

        private fun prepareKey(input: String): CharArray {
            val charKey = input.toCharArray()
            // One-char pieces get an extra XOR with 73.
            if (charKey.size < 2) {
                charKey[0] = (charKey[0].code xor 73).toChar()
            }
            return charKey
        }
    }
}
