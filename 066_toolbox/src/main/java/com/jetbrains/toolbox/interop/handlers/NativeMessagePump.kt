package com.jetbrains.toolbox.interop.handlers

import c.a.Cv
import c.a.a.Do
import com.jetbrains.toolbox.Api
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import protocol.IncomingMessage
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

/**
 * Bridges messages between native code and Kotlin coroutines.
 * 
 * Messages from native are received via [onMessageFromNative] as byte arrays,
 * and messages for native are handed out via [waitForMessageFromJVM].
 */
class NativeMessagePump(
    private val session: Api?,
    private val messages: Do<MessageBytes>
) : ToolboxPump, CoroutineScope {

  override val coroutineContext: CoroutineContext
    get() = Cv.a()

  companion object {
    @JvmStatic
    var marker: String? = null

    // Decodes the string constants of this class.
    private val strings: Array<String> = run {
      val decoded = Array(4) { "" }
      var count = 0
      var packed = ""
      var length = packed.length
      var chunk = 7
      var pos = -1
      while (true) {
        pos++
        decoded[count++] = decryptString(78, decryptChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = packed[pos].code
      }
      packed = ""
      length = packed.length
      chunk = 35
      pos = -1
      while (true) {
        pos++
        decoded[count++] = decryptString(51, decryptChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = packed[pos].code
      }
      decoded
    }

    private fun decryptChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x17).toChar()
      }
      return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
      var index = 0
      while (index < chars.size) {
        val mask: Int = when (index % 7) {
          0 -> 94
          1 -> 78
          2 -> 18
          3 -> 61
          4 -> 13
          5 -> 19
          else -> 23
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      }
      return String(chars).intern()
    }
  }

  /**
   * Called from native code when a message is received.
   * Parses the message and processes it in a new coroutine; parse errors are logged.
   *
   * @param msg Serialized message as byte array
   */
  override fun onMessageFromNative(msg: ByteArray) {
    try {
      val incomingMessage = IncomingMessage.read(ByteBuffer.wrap(msg.copyOf()))
      launch { processIncomingMessage(this@NativeMessagePump, incomingMessage) }
    } catch (th: Throwable) {
      Logger.error(th, strings[2])
      return
    }
  }

  /**
   * Called from native code to wait for and retrieve the next message from Kotlin.
   * This is a blocking call.
   *
   * @return Serialized message as byte array, or null if no more messages
   */
  override fun waitForMessageFromJVM(): ByteArray? {
    return runBlocking {
      messages.receiveCatching().getOrNull()?.bytes
    }
  }

  /**
   * Called from native code to retrieve a resource by URL.
   * Always returns an empty byte array.
   *
   * @param url Resource URL (unused)
   * @return Resource as byte array (always empty)
   */
  override fun getResource(url: String): ByteArray {
    return ByteArray(0)
  }

  override fun shouldExitAfterInit(): Boolean {
    return session == null
  }

}
