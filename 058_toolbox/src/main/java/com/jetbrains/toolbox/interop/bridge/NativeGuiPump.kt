/*
 * Bridges the native GUI and the JVM over one shared channel of MessageBuffer. Bytes from native
 * code are parsed into a message, which is passed with the channel and host to
 * handleSocketMessage. The native side takes outgoing bytes by waiting on a receive from that same
 * channel. Without a host dispatcher the pump asks to exit after initialisation, and resource
 * lookups always return an empty array.
 */
package com.jetbrains.toolbox.interop.bridge

import a.mk
import b.a.C7
import b.a.CY
import b.a.a
import b.a.a.DT
import com.jetbrains.toolbox.CommandDispatcher
import com.jetbrains.toolbox.PackageInfo
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlin.e.tZ
import org.tinylog.a.W7
import java.nio.ByteBuffer

/**
 * A ToolboxPump that passes messages between the native GUI and the JVM
 */
class NativeGuiPump(private val host: CommandDispatcher?, private val channel: DT<MessageBuffer>) : ToolboxPump, CY {
  companion object {
    @JvmStatic
    var handlers: Array<PackageInfo>? = null

    /**
     * Built once at class load from two packed constants, and strings[0] is the log text used when
     * a native message fails.
     */
    private val strings: Array<String> = ArrayList<String>().also {
      unpack("", 35, 105, it)
      unpack("", 3, 32, it)
    }.toTypedArray()

    // Splits a packed constant into length-prefixed chunks and restores each of them.
    private fun unpack(source: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // The first chunk length is given, and each later chunk is preceded by one char whose code
      // is its length. For example, with firstLength 3, chars 0 to 2 form one chunk and char 3
      // gives the next length.
      var chunkLength = firstLength
      var pos = 0
      while (true) {
        into.add(decode(key, toChars(source.substring(pos, pos + chunkLength))))
        pos += chunkLength
        if (pos >= source.length) {
          break
        }
        chunkLength = source[pos].code
        pos++
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x75).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 66
          1 -> 73
          2 -> 111
          3 -> 125
          4 -> 23
          5 -> 33
          else -> 117
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun h(): tZ = C7.a()

  /**
   * A null host means there is no dispatcher to serve messages.
   */
  override fun shouldExitAfterInit(): Boolean = host == null

  override fun waitForMessageFromJVM(): ByteArray? {
    return a { channel.receive().buffer }
  }

  override fun onMessageFromNative(msg: ByteArray) {
    try {
      // The input is cloned before wrapping, so later changes to the caller's array cannot reach
      // the parser.
      val message = mk.a(ByteBuffer.wrap(msg.clone()))
      a { handleSocketMessage(channel, message, host) }
    } catch (t: Throwable) {
      W7.i.d(t, strings[0])
    }
  }

  override fun getResource(url: String): ByteArray {
    return ByteArray(0)
  }

}
