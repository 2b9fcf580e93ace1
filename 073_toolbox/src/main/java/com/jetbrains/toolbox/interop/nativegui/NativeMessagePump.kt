/*
 * Connects native GUI code with ToolboxApi. waitForMessageFromJVM blocks until
 * clientScope.receive() yields a NativeMessage and returns its payload. onMessageFromNative parses
 * incoming bytes into a PumpRequest and handles it on a coroutine launched in this scope. Without
 * an app, requests are ignored and shouldExitAfterInit returns true.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.BF
import c.a.a.Cy
import com.jetbrains.toolbox.ToolboxApi
import com.jetbrains.toolbox.entry.ToolboxPump
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.b.VX
import protocol.PumpRequest

class NativeMessagePump(private val app: ToolboxApi?, private val clientScope: Cy<NativeMessage>) : ToolboxPump, CoroutineScope {

  override val coroutineContext: CoroutineContext
    get() = BF.a()

  override fun waitForMessageFromJVM(): ByteArray? = runBlocking {
    clientScope.receive().payload
  }


  override fun onMessageFromNative(msg: ByteArray) {
    try {
      // Parsing runs on the caller's thread and only the handling is deferred to the coroutine, so
      // only parse errors reach the catch below.
      val request = PumpRequest.fromBuffer(ByteBuffer.wrap(msg.clone()))
      launch { app?.handleNativeRequest(request) }
    }
    catch (t:Throwable) {
      // Failures are logged with the first decoded string instead of being thrown back to native
      // code.
      VX.j.d(t, strings[0])
    }
  }

  override fun getResource(url: String): ByteArray {
    return ByteArray(0)
  }

  override fun shouldExitAfterInit(): Boolean {
    return app == null
  }

  companion object {
    private val strings: Array<String>

    init { val r=ArrayList<String>(4)
      decodeChunks("", 35, 3, r)
      decodeChunks("", 3, 38, r)
      strings = r.toTypedArray()
    }

    // Each chunk is preceded by a char holding its length; the first length is passed in.
    private fun decodeChunks(packed:String, firstLength:Int, key:Int, out:MutableList<String>) {
      var length = firstLength
      var index = -1
      while (true) {
        // With firstLength 3, the first chunk is chars 0 to 2 and char 3 holds the next length n.
        // The next chunk then spans chars 4 to 3+n, and decoding stops once the index reaches the
        // end.
        index++
        out.add(xorDecode(key, xorChars(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
      }
    }

    private fun xorChars(s:String):CharArray { return s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 25).toChar() } }

    private fun xorDecode(i:Int,a:CharArray):String { for(idx in a.indices) { val k=i xor when(idx%7){0->38;1->84;2->65;3->80;4->104;5->9;else->25}; a[idx]=(a[idx].code xor k).toChar() }
        return String(a).intern() }


  }
}
