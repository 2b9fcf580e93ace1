/*
 * Carries traffic between the native side and the JVM. onMessageFromNative copies and parses
 * incoming bytes, then launches NativePumpLaunch in this scope without waiting for it.
 * waitForMessageFromJVM blocks its caller until NativeBytesBlock produces bytes, which may be
 * null. The companion's init fills messages, which the error path reads, and resets
 * toolboxInstances to null.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.C7
import b.a.a.DT
import com.jetbrains.toolbox.AppInfo
import com.jetbrains.toolbox.CommandHandler
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.a.W7
import protocol.NativeMessage
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

class NativeMessagePump(private val transport: CommandHandler?, private val messageChannel: DT<MessageBuffer>) : ToolboxPump, CoroutineScope {

  override fun onMessageFromNative(msg: ByteArray) {
    try {
      // The copy separates the parsed ByteBuffer from the caller's array, so later writes to msg
      // cannot reach it.
      val parseNativeMessageCoroutine = NativeMessage.parse(ByteBuffer.wrap(msg.copyOf()))

      // launch returns at once, and the handling runs in coroutineContext after this method has
      // returned.
      launch {
        NativePumpLaunch(this@NativeMessagePump, parseNativeMessageCoroutine).invokeSuspend()
      }
    }
    catch (e: Throwable) {
      // Any Throwable from parsing or launching is handed to W7.i.d with messages[0] and is not
      // rethrown.
      W7.i.d(e, messages[0])
    }
  }

  override fun waitForMessageFromJVM(): ByteArray? {
    // runBlocking holds the calling thread until NativeBytesBlock finishes.
    val waitForMessageFromJVMCoroutine = runBlocking {
      NativeBytesBlock(this@NativeMessagePump).invokeSuspend()
    }

    return waitForMessageFromJVMCoroutine
  }

  override fun getResource(url: String): ByteArray {
    // Every url gets a fresh empty array.
    return ByteArray(0)
  }

  override fun shouldExitAfterInit(): Boolean {
    // This is true only when the pump was built without a transport.
    return transport == null
  }

  companion object {
    @JvmStatic
    var toolboxInstances: Array<AppInfo>? = null
    private var messages: Array<String?> = arrayOfNulls(0)

    // Splits the encoded sources into length-prefixed chunks and decodes each one
    init {
      // There are four slots. The first source fills them with seed 38, and the second source then
      // fills them with seed 45.
      val ss = arrayOfNulls<String>(4)
      var count = 0
      var source = ""
      var length = "".length
      toolboxInstances = null
      var chunkLength = 35
      var pos = -1
      outer@
      while (true) {
        var seed = 38
        pos++
        var chunk = source.substring(pos, pos + chunkLength)
        var stage = -1
        while (true) {
          val decoded = decodeString(seed, decodeChars(chunk))
          when (stage) {

            0 -> {
              ss[count++] = decoded
              pos += chunkLength
              if (pos >= length) {
                // messages is assigned only here, after the second source is used up.
                messages = ss
                break@outer
              }
              chunkLength = source[pos].code
            }

            else -> {
              ss[count++] = decoded
              pos += chunkLength
              if (pos < length) {
                chunkLength = source[pos].code
                continue@outer
              }
              // The first source is finished, so the loop switches to the second source, with a
              // 7-character first chunk.
              source = ""
              length = "".length
              chunkLength = 7
              pos = -1
            }
          }
          seed = 45
          pos++
          chunk = source.substring(pos, pos + chunkLength)
          stage = 0
        }
      }
    }

    private fun decodeChars(str: String): CharArray {
      val chars: CharArray = str.toCharArray()
      // Only a one-character input changes: it is XORed with 105, the index-6 key.
      if (chars.size < 2) chars[0] = (chars[0].code xor 105).toChar()
      return chars
    }

    // XORs every character with the seed and a key that repeats every seven positions
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor when (index % 7) {
          0 -> 70
          1 -> 26
          2 -> 18
          3 -> 67
          4 -> 3
          5 -> 69
          else -> 105
        })).toChar()
      }
      return String(chars).intern()
    }


  }

  /**
   * A getter, so it is evaluated on each access, including each launch.
   */
  override val coroutineContext: CoroutineContext
    get() = C7.a()
}
