/*
 * Bridges binary messages from native code into coroutines and queues replies back.
 * onMessageFromNative parses each buffer as a BinaryTable and launches a coroutine that acts on
 * its kind. PumpMessage payloads are deserialized and handed to pumpHandler, or stashed in the
 * shared pendingPayload when they don't parse. Init builds PumpInitArgs, sends a reply into
 * messages, and then replays any stashed payload. The native side pulls replies through
 * waitForMessageFromJVM.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.Cv
import c.a.a.Do
import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import app.table.BinaryTable
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

class NativePump internal constructor(private val pumpHandler: SelfApi?, private val messages: Do<NativeResult>) :
  ToolboxPump, CoroutineScope {

  private companion object {

    /**
     * This lives in the companion, so one slot is shared by every NativePump; a newer unparsed
     * payload overwrites an older one.
     */
    private var pendingPayload: String? = null

    // Unpacks the two encoded string tables, the first with seed 32, the second with seed 95.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(4)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunk = 3
      var pos = -1
      var seed = 32
      var secondPart = false
      while (true) {
        pos++
        result[count++] = decodeString(seed, decodeChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        // When the first table is used up, the loop restarts on the second one with seed 95
        // instead of 32. Using up the second table ends the loop.
        if (pos < length) {
          chunk = packed[pos].code
        } else if (!secondPart) {
          packed = ""
          length = packed.length
          chunk = 3
          pos = -1
          seed = 95
          secondPart = true
        } else {
          break
        }
      }
      result as Array<String>
    }

    private fun decodeChars(input: String): CharArray {
      val buf = input.toCharArray()
      if (buf.size < 2) {
        buf[0] = (buf[0].code xor 0x19).toChar()
      }
      return buf
    }

    private fun decodeString(seed: Int, buffer: CharArray): String {
      for (index in buffer.indices) {
        val part = when (index % 7) {
          0 -> 10
          1 -> 14
          2 -> 97
          3 -> 22
          4 -> 96
          5 -> 119
          else -> 25
        }
        buffer[index] = (buffer[index].code xor (seed xor part)).toChar()
      }
      return String(buffer).intern()
    }
  }

  /**
   * The context is fetched from Cv.a() on every access rather than stored.
   */
  override val coroutineContext: CoroutineContext
    get() = Cv.a()

  override fun onMessageFromNative(msg: ByteArray) {

    try {
      // The array is cloned before wrapping, so the coroutine launched later reads bytes the
      // caller can no longer change.
      val packet = BinaryTable.getRootAs(ByteBuffer.wrap(msg.clone()))
      // Only the root lookup runs synchronously inside this try. Field reads and handling run
      // later in the coroutine, so their exceptions are not caught by the catch below.
      launch {
        when (packet.kind) {
          CommandKind.PumpMessage -> {
            // Without a handler the message is dropped, and nothing is stashed.
            val action = pumpHandler ?: return@launch
            val argsJson = packet.payload()?.bytesAsString()
            // A null or blank payload skips deserialization and yields null.
            val parsed = argsJson.takeIf { it.isNullOrBlank().not() }?.deserialize<PumpCommandArgs>()

            if (parsed == null) {
              // The raw text is kept so the Init branch can replay it.
              pendingPayload = argsJson
              return@launch
            }

            try {
              action.handleCommandArgs(parsed, null)
            } catch (err: Throwable) {
              // Handler errors are logged here instead of propagating out of the coroutine.
              Logger.error(err)
            }
          }

          CommandKind.Init -> {
            val cmd = PumpInitArgs(
              protocolVersion = packet.protocolVersion(),
              authentication = packet.authentication()?.bytesAsString(),
              productVersion = parseOptionalArgument(packet.productVersion()),
              productBuildNumber = parseOptionalArgument(packet.productBuildNumber()),
              productName = parseOptionalArgument(packet.productName())
            )

            // pendingPayload is cleared before the reply, so a second Init won't replay it again.
            // The Init result is sent before the replay runs.
            if (pendingPayload != null) {
              val backlog = pendingPayload!!
              pendingPayload = null
              messages.send(cmd.toNativeResult())
              try {
                val replay = backlog.deserialize<PumpCommandArgs>()
                pumpHandler?.handleCommandArgs(replay, null)
              } catch (replayErr: Throwable) {
                Logger.error(replayErr)
              }
            } else {
              messages.send(cmd.toNativeResult())
            }
          }
        }
      }
    } catch (t: Throwable) {
      // Only failures while wrapping the buffer or reading the root land here.
      Logger.error(t, strings[3])
    }
  }

  /**
   * Blocks the native caller's thread until messages.receive() yields a result, and returns its
   * payload bytes.
   */
  override fun waitForMessageFromJVM(): ByteArray? = runBlocking {
    messages.receive().payload
  }

  /**
   * Always returns an empty array, whatever the url.
   */
  override fun getResource(url: String) = ByteArray(0)

  /**
   * With no handler, PumpMessage commands are dropped and only Init is answered, so the pump asks
   * to exit after init.
   */
  override fun shouldExitAfterInit(): Boolean = pumpHandler == null
}
