package com.jetbrains.toolbox

private class PairEventHandler(private val commandHandler: Handler): (ValuePair) -> Unit {
  override fun invoke(p1: ValuePair) {
    commandHandler.forward(strings[2], ItemUtils.objectOf(strings[3] to p1.first, strings[1] to p1.second))
  }

  companion object {
    // Decodes the obfuscated string table: two length-prefixed segment streams with different keys
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(4)
      var index = 0
      var encoded = ""
      var segmentLength = 2
      var key = 60
      var secondPart = false
      var offset = -1
      while (true) {
        offset++
        result[index++] = xorDecode(key, toXorChars(encoded.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset < encoded.length) {
          segmentLength = encoded[offset].code
        } else if (!secondPart) {
          encoded = ""
          segmentLength = 27
          key = 33
          secondPart = true
          offset = -1
        } else {
          break
        }
      }
      result as Array<String>
    }

    private fun toXorChars(s:String): CharArray = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 0x5d).toChar() }

    private fun xorDecode(key: Int, ca: CharArray): String =

      (0.until(ca.size).map { ca[it] = ca[it].code.xor(key.xor(when (it % 7) {0 -> ')'.code; 1 -> 'W'.code; 2 -> 's'.code; 3 -> '\u0010'.code; 4 -> 'p'.code; 5 -> '\u0013'.code; else -> ']'.code })).toChar() }.let {ca.concatToString()}).intern()
  }
}
