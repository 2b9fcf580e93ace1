/*
 * Coroutine body that passes the host's messages, the request and the host session to
 * TrayHelper.handleRequest. Any Throwable is logged rather than rethrown, so it does not propagate
 * to the launching scope. The log text comes from a four-slot table decoded once at class load by
 * two unpack passes.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.mk
import kotlinx.coroutines.CoroutineScope
import org.tinylog.a.W7

internal class PumpStartCoroutine(val host : NativePumpHost, val request : mk) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The session must already be set; if it is null, the !! throws, and that exception is
            // caught and logged like any other.
            TrayHelper.handleRequest(host.messages, request, host.session!!)
        } catch (throwable: Throwable) {
            W7.i.d(throwable, strings[3])
        }
    }

    companion object {
        // two packed sections, each decoded with its own key
        @JvmStatic
        private val strings = Array(4) { "" }.also {
            val next = unpack("", 3, 3, it, 0)
            // The first pass returns the slot after the ones it filled, so this second pass, with
            // a different key, writes into the following slots without overwriting them.
            unpack("", 10, 89, it, next)
        }

        // Splits a packed string into length-prefixed sections and decodes each into consecutive slots
        @JvmStatic
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
            var slot = start
            var offset = 0
            var length = firstLength
            while (true) {
                target[slot++] = decodeString(key, decodeChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) return slot
                length = packed[offset].code
                offset++
            }
        }

        // a single-character section has its only character flipped with a fixed mask
        @JvmStatic
        private fun decodeChars(value: String): CharArray {
            return value.toCharArray().apply {
                    if (size < 2) this[0]= (this[0].code `xor` 32).toChar()
                }
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            return String(chars.apply {
                        (0 until size).forEach { index ->
                            this[index] = (this[index].code `xor` (key `xor` when(index % 7) {
                                1 -> 65;
                                3 -> 83;
                                6 -> 32;
                                2 -> 1;
                                0 -> 101;
                                5 -> 80;
                                4 -> 88;
                                else -> 32
                            })).toChar()
                        }
                    }).intern()
        }
    }
}
