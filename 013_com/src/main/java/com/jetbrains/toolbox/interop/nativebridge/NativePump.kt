/*
 * Connects native code and the JVM. Incoming bytes are parsed into a Settings root and handled on
 * a launched coroutine. Outgoing messages are taken from the outbox channel by a blocking wait.
 * Coroutines run in the context returned by Ze_.Zb(), and a pump built without an ActionHandler
 * asks to exit after init.
 */
package com.jetbrains.toolbox.interop.nativebridge

import Zc.Zb.Ze_
import com.jetbrains.toolbox.ActionHandler
import com.jetbrains.toolbox.entry.ToolboxPump
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.Za.ZVk
import process.Settings

/**
 * Implements [ToolboxPump] by leveraging coroutines.
 */
class NativePump(private val context: ActionHandler?, private val outbox: Channel<MessageBuffer>) : ToolboxPump,
    CoroutineScope {
    override fun onMessageFromNative(msg: ByteArray) {
        try {
            // The copy means later changes the caller makes to msg cannot reach the handler that
            // runs asynchronously.
            val root = Settings.getRoot(ByteBuffer.wrap(msg.copyOf()))
            // launch returns at once, so failures inside handleMessage happen outside this try and
            // are not caught by it.
            launch { handleMessage(root) }
        } catch (t: Throwable) {
            // Parse or launch failures go to ZVk.Zc with the third table entry and are not
            // rethrown.
            ZVk.Zc(t, strings[2])
        }
    }

    /**
     * Blocks the calling thread until the outbox holds a message, then returns its bytes.
     */
    override fun waitForMessageFromJVM(): ByteArray? =
        runBlocking { outbox.receive().toByteArray() }

    override fun getResource(url: String): ByteArray {
        // Every url yields an empty array.
        return ByteArray(0)
    }

    override val coroutineContext: CoroutineContext
        get() = Ze_.Zb()

    override fun shouldExitAfterInit(): Boolean = context == null

    private companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Four slots: the first unpack fills from 0 and returns the next free index, and the
            // second continues from there, so together the two literals must supply all four
            // entries.
            val result = arrayOfNulls<String>(4)
            val next = unpack("", 3, 14, result, 0)
            unpack("", 35, 106, result, next)
            return result as Array<String>
        }

        // Splits a packed literal whose entries are each preceded by their length, decoding every entry.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                into[index++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                length = packed[position].toInt()
            }
        }

        // Prepares an obfuscated literal for decoding.
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0xf).toChar()
            }
            return chars
        }

        // Restores an obfuscated string literal.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 112
                    2 -> 125
                    3 -> 113
                    4 -> 102
                    5 -> 31
                    else -> 15
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
