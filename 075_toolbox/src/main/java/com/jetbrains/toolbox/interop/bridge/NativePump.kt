package com.jetbrains.toolbox.interop.bridge

import b.a.C7
import com.jetbrains.toolbox.CommandRouter
import com.jetbrains.toolbox.entry.ToolboxPump
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.a.W7
import protocol.PumpChannel

/**
 * Pumps protocol messages between the native side and the JVM.
 * @param[wrappedSession] When null, the pump exits right after initialization.
 * @param[wrappedPurgatory] A channel of message buffers.
 */
class NativePump(
    private val wrappedSession: CommandRouter?,
    private val wrappedPurgatory: Channel<MessageBuffer>
) : ToolboxPump, CoroutineScope {

    override val coroutineContext get() = C7.a()

    override fun onMessageFromNative(msg: ByteArray) {
        try {
            val message = PumpChannel.fromByteBuffer(ByteBuffer.wrap(msg.clone()))
            launch(
                block = DispatchMessageTask(this, message)
            )
        } catch (e: Throwable) {
            W7.i.d(e, STRINGS[1])
        }
    }


    override fun waitForMessageFromJVM() =
        runBlocking(block = AwaitMessageTask(this)) as ByteArray?


    override fun getResource(url: String): ByteArray = ByteArray(0)


    override fun shouldExitAfterInit() = wrappedSession == null

    companion object {
        // Strings kept in obfuscated form, decoded once when the class loads.
        private val STRINGS: Array<String> = Array(4) { "" }.also { table ->
            val next = decodeTable("", 73, table, 0)
            decodeTable("", 84, table, next)
        }

        // Splits a stored source into length-prefixed parts and decodes each into the table.
        private fun decodeTable(source: String, key: Int, into: Array<String>, start: Int): Int {
            var count = start
            var length = 3
            var index = 0
            while (true) {
                into[count++] = decodeString(key, prepareChars(source.substring(index, index + length)))
                index += length
                if (index >= source.length) {
                    return count
                }
                length = source[index].code
                index++
            }
        }

        // Turns a stored string into the character array that decodeString works on.
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        // Decodes a string kept in obfuscated form.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 119
                    2 -> 79
                    3 -> 100
                    4 -> 44
                    5 -> 94
                    else -> 39
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
