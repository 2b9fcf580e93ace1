/*
 * Bridges a native host and the JVM. Bytes from native code are decoded into NativeMessage objects
 * and dispatched to RequestHandler on coroutines in this scope. The native side pulls outgoing
 * data by blocking on messageQueue. With no SelfApi handler, shouldExitAfterInit reports true.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.Cx
import c.a.a.Dq
import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import messages.NativeMessage
import org.tinylog.kotlin.Logger
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

class NativeMessagePump(private val handler: SelfApi?,
                        private val messageQueue: Dq<MessageBytes>) : ToolboxPump, CoroutineScope {

  override val coroutineContext: CoroutineContext
    get() = Cx.a()

  override fun onMessageFromNative(msg: ByteArray) {
    try {
      // The clone keeps the decoded buffer independent of later writes to the caller's array. Only
      // decoding and launching failures reach the catch; errors thrown inside the launched handler
      // do not.
      val bb = ByteBuffer.wrap(msg.clone())
      val decoded = NativeMessage.fromBuffer(bb)
      launch { RequestHandler.handleMessage(decoded, handler!!) }
    }
    catch (e: Throwable) {
      Logger.error(e, d[1])
    }
  }

  override fun waitForMessageFromJVM(): ByteArray? {
    // Blocks the calling thread until the queue yields an item, then returns its raw bytes.
    return runBlocking { messageQueue.receive().data }
  }

  override fun getResource(url: String): ByteArray {
    return ByteArray(0)
  }

  override fun shouldExitAfterInit(): Boolean {
    return handler == null
  }

  companion object {
    private val d: Array<String> = run {
      val toChars: (s: String) -> CharArray = { s ->
        val cs = s.toCharArray()
        if (cs.size < 2) {
          cs[0] = (cs[0].code xor 0x4e).toChar()
        }
        cs
      }
      val dec1: (i: Int, cs: CharArray) -> String = {i, cs ->
        for (i5 in cs.indices) {
           cs[i5] = (cs[i5].code xor (i xor (when(i5 % 7) {
             0 -> 5
             1 -> 97
             2 -> 32
             3 -> 11
             4 -> 110
             5 -> 104
             else ->78
           }))).toChar()
         }
         String(cs).intern()
      }
      val table = ArrayList<String>()
      // each blob starts with a part of length 3, every further part is preceded by its length
      for ((blob, key) in listOf("" to 101, "" to 80)) {
        var pos = -1
        var len = 3
        while (true) {
          pos++
          table.add(dec1(key, toChars(blob.substring(pos, pos + len))))
          pos += len
          if (pos >= blob.length) break
          len = blob[pos].code
        }
      }
      table.toTypedArray()
    }
  }
}
