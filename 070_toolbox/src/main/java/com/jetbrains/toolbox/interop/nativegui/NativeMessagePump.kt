/*
 * Bridges byte messages between native code and the JVM. onMessageFromNative parses each incoming
 * message and hands the instruction to a PumpLauncher, while waitForMessageFromJVM returns the
 * ByteArray produced through a PumpDataReader. Both helpers receive the pump itself. The companion
 * holds a shared flowKey, which is set to 34 before the log texts are decoded, and flowCheck
 * reports 81 only when that key is 0.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.BR
import c.a.Cn
import c.a.Cx
import c.a.a.Dq
import com.jetbrains.toolbox.Api
import com.jetbrains.toolbox.entry.ToolboxPump
import org.tinylog.kotlin.Logger
import protocol.MessageParser
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

class NativeMessagePump(
    private val pumpHost: Api?,
    private val messageQueue: Dq<MessagePayload>
) : ToolboxPump, Cn {
    override fun onMessageFromNative(msg: ByteArray) {
        try {
            // Because a clone is parsed, later changes the caller makes to msg cannot reach the
            // buffer being parsed.
            val instruction = MessageParser.parse(ByteBuffer.wrap(msg.clone()))
            BR.a(this, null, null, PumpLauncher(this, instruction, null), 3, null)
        } catch (ex: Throwable) {
            Logger.error(
                ex,
                strings[0]
            )
        }
    }

    override fun waitForMessageFromJVM(): ByteArray? =
        BR.a(
            null,
            PumpDataReader(this, null),
            1,
            null
        ) as ByteArray?

    override fun i(): CoroutineContext = Cx.a()
    /**
     * Any url yields an empty array.
     */
    override fun getResource(url: String): ByteArray = ByteArray(0)
    /**
     * With no host, the pump reports that it should exit once init finishes.
     */
    override fun shouldExitAfterInit(): Boolean = pumpHost == null

    companion object {
        private var flowKey = 0
        private val strings: Array<String>

        init {
            updateFlowKey(34)
            strings = decodeStrings()
        }

        @JvmStatic
        fun updateFlowKey(value: Int) {
            flowKey = value
        }

        @JvmStatic
        fun currentFlowKey(): Int = flowKey

        @JvmStatic
        fun flowCheck(): Int {
            if (currentFlowKey() == 0) {
                return 81
            }
            return 0
        }

        // Unpacks two length-prefixed string tables, the second one with another key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(4)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunk = '#'.code
            var pos = -1
            // The first table uses key 6 and a first chunk of 35 chars; when it runs out, the
            // second table starts over with key 5 and a first chunk of 3. At index 0 the mask 81
            // becomes 87 under key 6 and 84 under key 5.
            var key = 6
            var secondPart = false
            while (true) {
                pos++
                table[index++] = xorDecode(key, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = packed[pos].code
                } else if (!secondPart) {
                    packed = ""
                    length = packed.length
                    chunk = '\u0003'.code
                    pos = -1
                    key = 5
                    secondPart = true
                } else {
                    break
                }
            }
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 81
                    1 -> 13
                    2 -> 32
                    3 -> 56
                    4 -> 92
                    5 -> 82
                    else -> 47
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
