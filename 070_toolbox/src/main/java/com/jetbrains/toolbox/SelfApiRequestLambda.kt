package com.jetbrains.toolbox

private class SelfApiRequestLambda(
  private val api: Api
) : suspend (JsonObjectPair) -> Unit {

  public override suspend fun invoke(value: JsonObjectPair) {
    val f: JsonObjectPair = value
    val s: String = strings[1]
    val o2: ProtocolMessage = f
    api.sendRequest(s, o2, )
  }

  public companion object {
    private val strings: Array<String>

    // A single-char chunk gets one extra XOR before decoding.
    private final fun toXorChars(k: String): CharArray {
      val s: CharArray = k.toCharArray()
      if (s.size < 2) s[0] = (s[0].toInt() xor 110).toChar()
      return s
    }

    // Each char is XORed with the key and a mask that repeats every 7 positions.
    private final fun decryptChars(
      z: Int,
      s: CharArray
    ): String {
      for (j in 0 until s.size) {
        val c = s[j]
        val z2: Int
        when (j % 7) {
          0 -> z2 = 97
          1 -> z2 = 30
          2 -> z2 = 17
          3 -> z2 = 123
          4 -> z2 = 109
          5 -> z2 = 48
          else -> z2 = 110
        }
        s[j] = (c.toInt() xor (z xor z2)).toChar()
      }
      return String(s).intern()
    }

    // The table is stored as chunks, each followed by the length of the next one.
    init {
      var j: Int = 0
      val s: String = ""
      val length: Int = s.length
      val strings: Array<String?> = arrayOfNulls<String>(3)
      var k: Int = -1
      var k1: Int = '/'.toInt()
      while (true) {
        k++
        val substring: String = s.substring(k, k + k1)
        val chars: CharArray = toXorChars(substring)
        strings[j++] = decryptChars(89, chars,)
        k += k1
        if (k >= length) {
          break
        }
        k1 = s.get(k).toInt()
      }
      this.strings = (strings as Array<Any?>) as Array<String>
    }
  }
}
