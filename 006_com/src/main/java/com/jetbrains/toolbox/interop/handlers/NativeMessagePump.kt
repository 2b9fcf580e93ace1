/*
 * Bridges messages between native code and the JVM as a ToolboxPump that is also its own coroutine
 * scope. Bytes arriving from native code are copied, parsed into a ChannelHandle message and
 * handled in a coroutine launched on this scope. The native side fetches the next outgoing message
 * by blocking in waitForMessageFromJVM. Whether the process quits after initialisation depends
 * only on whether host is absent. Log texts are taken from labels, which are decoded once at class
 * load from two literals.
 */
package com.jetbrains.toolbox.interop.handlers

import c.a.Cv
import c.a.a.Do
import com.jetbrains.toolbox.ApiClient
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import messages.ChannelHandle
import org.tinylog.kotlin.Logger
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

class NativeMessagePump(private val host: ApiClient?, private val messageQueue: Do<NativeMessagePayload>) : ToolboxPump, CoroutineScope {
    companion object {
        @JvmStatic
        var cachedValue: String? = null

        private val labels: Array<String> = unpackLabels()

        // Decodes two packed literals of length-prefixed chunks, each with its own key
        @Suppress("UNCHECKED_CAST")
        private fun unpackLabels(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '\u0007'.code
            var key = 1
            var offset = -1
            var lastPart = false
            while (true) {
                // Because offset starts at -1, the first chunk begins at 0 and each later chunk
                // starts one past its length char. With chunkLength 7, chunk one covers 0..6, the
                // char at 7 gives the next length, and reading resumes at 8.
                offset++
                result[index++] = decodeString(key, decodeChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = '#'.code
                key = 69
                offset = -1
                lastPart = true
            }
            return result as Array<String>
        }

        private fun decodeChars(_chars: String): CharArray {
            val chars = _chars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor key xor when (i % 7) {
                    0 -> 25
                    1 -> 122
                    2 -> 6
                    3 -> 3
                    4 -> 71
                    5 -> 95
                    else -> 32
                }).toChar()
            }
            return chars.concatToString().intern()
        }
    }

    override fun getResource(url: String): ByteArray {
        return ByteArray(0)
    }

    override fun onMessageFromNative(msg: ByteArray) {
        try {
            // The clone keeps later changes the caller makes to msg out of the buffer, since
            // ByteBuffer.wrap shares the array instead of copying it.
            msg.clone().let(ByteBuffer::wrap).let(ChannelHandle::parse).also { message ->
                launch(block = PumpLaunchCoroutine(this, message))
            }
        } catch (e: Throwable) {
            Logger.error(e, labels[2])
        }
    }

    override fun shouldExitAfterInit(): Boolean {
        return host == null
    }

    override fun waitForMessageFromJVM(): ByteArray? {
        // Blocks the calling thread until PumpFetchCoroutine finishes, then returns its result,
        // which may be null.
        return runBlocking(block = PumpFetchCoroutine(this))
    }

    override val coroutineContext: CoroutineContext
        get() = Cv.a()
}
