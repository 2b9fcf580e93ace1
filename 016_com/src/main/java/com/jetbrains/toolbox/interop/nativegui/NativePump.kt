/*
 * Bridges a native message loop and this JVM side: incoming native bytes are copied, parsed into a
 * Record and passed with the pump to a PumpLaunchBlock, and waitForMessageFromJVM returns whatever
 * a PumpReadBlock run yields. The companion exposes the private session and sender to other code
 * and fills strings from two packed sources when the class loads.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.C8
import b.a.CoroutineScope
import b.a.Cv
import b.a.a.DU
import com.jetbrains.toolbox.ToolboxController
import com.jetbrains.toolbox.entry.ToolboxPump
import org.tinylog.a.W8
import app.records.Record
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

class NativePump(
  private val session: ToolboxController?,
  private val sender: DU<ByteMessage>
) : ToolboxPump,
  CoroutineScope {
  override val coroutineContext: CoroutineContext
    get() {
      return C8.a() as CoroutineContext
    }

  override
  /**
   * Cloning keeps the ByteBuffer from aliasing the caller's array; any Throwable from parsing or
   * dispatch is logged here instead of reaching native code.
   */
  fun onMessageFromNative(msg: ByteArray) {
    try {
      val record =
        Record.fromBuffer(
          ByteBuffer.wrap(msg.clone())
        )
      Cv.a(this, null, null, PumpLaunchBlock(this, record, null), 3, null)
    } catch (e: Throwable) {
      W8.i.d(e, strings[2])
    }
  }

  override fun waitForMessageFromJVM(): ByteArray? = Cv.a(null, PumpReadBlock(this, null), 1, null) as ByteArray?


  override fun getResource(url: String): ByteArray = ByteArray(0)

  /**
   * True exactly when no controller was supplied.
   */
  override fun shouldExitAfterInit(): Boolean = this.session == null

  companion object {
    /**
     * Shared by every pump and cleared during companion initialization before decoding starts.
     */
    private var cache: IntArray? = null

    private val strings: Array<String>

    @JvmStatic
    fun storeCache(c: IntArray?) {
      this.cache = c
    }

    @JvmStatic
    fun loadCache(): IntArray? = cache

    @JvmStatic
    fun senderOf(pump: NativePump): DU<ByteMessage> {
      return pump.sender
    }

    @JvmStatic
    fun sessionOf(pump: NativePump): ToolboxController? {
      return pump.session
    }

    // Flips the single character of a one-character literal.
    private fun decodeChars(s: String):CharArray{
      val chars=s.toCharArray()
      if(chars.size<2){
        chars[0]=(chars[0].code xor 0x44).toChar()
      }
      return chars
    }

    // Decodes a literal with a position-dependent XOR key.
    private fun decodeString(seed:Int,chars:CharArray):String{
      for(index in chars.indices){
        val key = when(index%7){
          0->40
          1->11
          2->87
          3->25
          4->54
          5->93
          else->68
        }

        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }

      return String(chars).intern()
    }

    init{
      val ss = Array(4) { "" }
      var count = 0
      storeCache(null)
      var s=""
      var length = s.length
      var chunkLength = 3
      var position = -1
      var seed = 21
      var secondPass = false

      // Two packed sources are read in turn; each chunk is preceded by its length.
      while(true){
        // position starts at -1, so with chunkLength 3 the first chunk covers indices 0..2; index
        // 3 then holds the next length, which the next increment skips.
        position++
        ss[count++] = decodeString(seed, decodeChars(s.substring(position, position+chunkLength)))
        position += chunkLength
        if(position<length) {
          chunkLength = s[position].code
          continue
        }

        // The second source restarts the scan with seed 110 and a first chunk length of '#'.code,
        // which is 35.
        if(secondPass) {
          break
        }

        s=""
        length = s.length
        chunkLength = '#'.code
        position = -1
        seed = 110
        secondPass = true
      }

      strings = ss
    }
  }
}
