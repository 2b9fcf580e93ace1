package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class ForwardingHandler(private val commandHandler: Handler): (fR) -> Unit {
  override fun invoke(p1: fR) {
    commandHandler.forward(strings[0], p1)
  }

  companion object {
    // Decodes the obfuscated string table from length-prefixed segments
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(2)
      var index = 0
      val encoded = ""
      var segmentLength = 23
      var offset = -1
      while (true) {
        offset++
        result[index++] = xorDecode(66, toXorChars(encoded.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset >= encoded.length) break
        segmentLength = encoded[offset].code
      }
      result as Array<String>
    }

    private fun toXorChars(s:String): CharArray = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 0x65).toChar() }

    private fun xorDecode(key: Int, ca: CharArray): String =

      (ca.forEachIndexed { i, c -> ca[i] = c.code.xor(key.xor(when (i % 7) {0 -> '\u001b'.code; 1 -> '%'.code; 2 -> 'D'.code; 3 -> '@'.code; 4 -> '='.code; 5 -> 'Q'.code; else -> 'e'.code })).toChar() }.let {ca.concatToString()}).intern()
  }
}
