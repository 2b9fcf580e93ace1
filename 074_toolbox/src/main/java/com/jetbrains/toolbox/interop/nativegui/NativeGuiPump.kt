/*
 * Links native GUI code to coroutines in both directions. Incoming bytes are copied, parsed as a
 * NativeMessage and passed to NativePumpLauncher in a newly launched coroutine. In the other
 * direction, waitForMessageFromJVM blocks the native caller on NativePumpDataReader until it
 * yields the next outgoing bytes, or null. The pump's coroutine context comes from DG.a(). The
 * companion's getChannel and getFrontend expose the private fields to other code, and a missing
 * frontend makes shouldExitAfterInit return true.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.DG
import c.a.a.EK
import com.jetbrains.toolbox.ItemReceiver
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import protocol.NativeMessage
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

class NativeGuiPump(
    private val frontend: ItemReceiver?,
    private val channel: EK<MessageBytes>
) : ToolboxPump, CoroutineScope {

    override fun onMessageFromNative(msg: ByteArray) {
        try {
            // The clone means later writes the caller makes to msg cannot reach the parsed
            // message.
            val bb = ByteBuffer.wrap(msg.clone())
            // Parsing runs on the calling thread, so a malformed message throws into the catch and
            // is logged, and no coroutine is launched.
            launch(block = NativePumpLauncher(this, NativeMessage.fromByteBuffer(bb)))
        } catch (e: Throwable) {
            Logger.error(e, strings[2])
        }
    }

    override fun waitForMessageFromJVM(): ByteArray? =
        runBlocking(block = NativePumpDataReader(this)) as ByteArray?

    override fun getResource(url: String): ByteArray = ByteArray(0)

    override fun shouldExitAfterInit(): Boolean = frontend == null

    override val coroutineContext: CoroutineContext
        get() = DG.a()

    companion object {
        var cachedStrings: Array<String?>? = null
        private val strings: Array<String>

        init {
            // Decodes the length-prefixed chunks of two obfuscated string tables
            val decoded = arrayOfNulls<String>(4)
            var index = 0
            val scratch = arrayOfNulls<String>(2)
            var source = ""
            var length = source.length
            cachedStrings = scratch
            var chunkLength = '\u0003'
            var offset = -1
            // Reads every chunk of the first source with key 50, then switches to a second source
            // read entirely with key 53, and stops when that one runs out.
            outer@ while (true) {
                var key = 50
                offset++
                var chunk = source.substring(offset, offset + chunkLength.code)
                var phase = -1
                while (true) {
                    val value = decode(key, unmaskChars(chunk))
                    // Phase 0 means the second source is being read, so reaching its end ends all
                    // decoding.
                    if (phase == 0) {
                        decoded[index++] = value
                        offset += chunkLength.code
                        if (offset < length) {
                            chunkLength = source[offset]
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[index++] = value
                        offset += chunkLength.code
                        if (offset < length) {
                            chunkLength = source[offset]
                            continue@outer
                        }
                        // The first source is used up, so the loop resets to the second one, whose
                        // first chunk length is the fixed character '#'.
                        source = ""
                        length = source.length
                        chunkLength = '#'
                        offset = -1
                    }
                    // Key 53 stays in force for every remaining chunk, because only continue@outer
                    // sets it back to 50, and that branch runs only in the first source.
                    key = 53
                    offset++
                    chunk = source.substring(offset, offset + chunkLength.code)
                    phase = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        fun getChannel(dst: NativeGuiPump): EK<MessageBytes> = dst.channel
        fun getFrontend(dst: NativeGuiPump): ItemReceiver? = dst.frontend

        private fun unmaskChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks are XORed with 0x35 first.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        // With key 50, position 0 uses 50 xor 20 = 38, and the mask repeats every 7 characters.
        private fun decode(key: Int, chars: CharArray): String {
            var position = 0
            while (chars.size > position) {
                val mask = when (position % 7) {
                    0 -> 20
                    1 -> 20
                    2 -> 121
                    3 -> 24
                    4 -> 9
                    5 -> 59
                    else -> 53
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
                position++
            }
            return String(chars).intern()
        }
    }
}
