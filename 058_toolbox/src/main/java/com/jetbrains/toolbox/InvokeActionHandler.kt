package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class InvokeActionHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<Unit, Unit> {
  override fun invoke(p1: Unit) = runAction(p1)

  fun runAction(value: Unit) {
    dispatcher.sendClosedState()
  }
  companion object {
    // XOR-encoded string, decoded when the class is loaded.
    private val paramName: String = xorDecode(41, toCharBuffer(""))


    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-character input gets this extra XOR with 27.
        chars[0] = (chars[0].toInt() xor 27).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles through seven values by position modulo 7, each XORed with the key.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(77, 95, 85, 61, 30, 44, 27)[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
