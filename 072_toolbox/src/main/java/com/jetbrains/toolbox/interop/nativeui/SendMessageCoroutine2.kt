/*
 * Sends one request through the pump as a suspend block: it reads the pump's channel and transport
 * and passes both, with the request, to handleMessage. The transport has to be set before the
 * block runs. Failures are logged rather than rethrown, so the caller's coroutine finishes
 * normally either way. The log message comes from a string table that is decoded once, in two
 * passes that use different seeds.
 */
package com.jetbrains.toolbox.interop.nativeui

import a.mk
import kotlinx.coroutines.CoroutineScope
import org.tinylog.a.W9

/**
 * Hands [request] to [handleMessage] together with the pump's channel and transport.
 * Any failure, including a missing transport, is logged.
 */
internal class SendMessageCoroutine2(
    private val pump: NativeMessagePump,
    private val request: mk
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val channel = pump.channel
            val outgoingConnection = pump.transport!!
            handleMessage(channel, request, outgoingConnection)
        } catch (e: Throwable) {
            // Throwable is caught, so this block returns normally whatever handleMessage throws.
            // strings[1] is used as the log message.
            W9.i.d(e, strings[1])
        }
    }

    companion object {
        /**
         * Decoded string table.
         */
        private val strings: Array<String> = Array(4) { "" }.also { table ->
            var count = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = '\u0003'.code
            var offset = -1
            var seed = 20
            var secondPart = false
            // The first pass decodes with seed 20. When its packed text runs out, the state resets
            // with seed 41 and a first chunk length of '/'.code, which is 47. The second pass then
            // keeps filling the table from the same count and stops when its own text runs out.
            while (true) {
                offset++
                table[count++] = decode(seed, toMaskedChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                packedLength = "".length
                chunkLength = '/'.code
                offset = -1
                seed = 41
                secondPart = true
            }
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a chunk of a single char gets an extra XOR with 0x76 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, index 3 gives mask 105, so in the first pass that char is XORed
                // with 20 xor 105 = 125.
                val mask = when (index % 7) {
                    0 -> 57
                    1 -> 117
                    2 -> 119
                    3 -> 105
                    4 -> 74
                    5 -> 108
                    else -> 118
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
