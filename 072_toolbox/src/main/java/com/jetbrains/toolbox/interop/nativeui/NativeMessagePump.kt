/*
 * Bridges a native UI host and the JVM. Bytes from the native side are parsed into a
 * NativeEnvelope and handed to the CommandRouter in a newly launched coroutine. In the other
 * direction, the native side pulls outgoing payloads by blocking on the shared channel. A null
 * router means there is nothing to serve, so shouldExitAfterInit reports true. Resource lookups
 * always return an empty array.
 */
package com.jetbrains.toolbox.interop.nativeui

import b.a.C9
import com.jetbrains.toolbox.CommandRouter
import com.jetbrains.toolbox.entry.ToolboxPump
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.a.W9
import protocol.NativeEnvelope

class NativeMessagePump(private val transport: CommandRouter?, private val channel: Channel<NativeMessage>) : CoroutineScope, ToolboxPump {
    override fun onMessageFromNative(msg: ByteArray) {
        try {
            // Parses a copy, so the envelope does not share the array the native side passed in.
            val envelope = NativeEnvelope.fromBuffer(ByteBuffer.wrap(msg.clone()))
            launch {
                transport?.handle(envelope)
            }

        } catch (e: Throwable) {
            // Only parse failures land here; errors thrown inside the launched handler are not
            // caught by this block.
            W9.i.d(e, strings[0])
        }
    }

    override val coroutineContext: CoroutineContext
        get() = C9.a()


    override fun waitForMessageFromJVM(): ByteArray? {
        // Blocks the calling native thread until the channel yields the next message.
        return runBlocking {
            channel.receive().data
        }
    }

    override fun shouldExitAfterInit(): Boolean = transport == null

    override fun getResource(url: String): ByteArray = ByteArray(0)

    private companion object {
        // Unpacks the length-prefixed, obfuscated string constants.
        private val strings: Array<String> = run {
            val result = Array(4) { "" }
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '#'.code
            var offset = -1
            var secondPart = false
            while (true) {
                offset++
                result[index++] = decode(115, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) break
                packed = ""
                length = packed.length
                chunkLength = 7
                offset = -1
                secondPart = true
            }
            result
        }

        // Prepares an obfuscated string constant for decoding.
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        // XOR-decodes an obfuscated string constant.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 73
                    1 -> 20
                    2 -> 46
                    3 -> 124
                    4 -> 123
                    5 -> 21
                    else -> 76
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
