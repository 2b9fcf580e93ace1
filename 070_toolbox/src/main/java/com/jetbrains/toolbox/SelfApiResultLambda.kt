package com.jetbrains.toolbox

private class SelfApiResultLambda(
  private val api: Api
) : suspend (Pair<Boolean, String>) -> Unit {

  public override suspend fun invoke(value: Pair<Boolean, String>) {
    val f: Pair<Boolean, String> = value
    val b: Boolean = f.first
    val s1: String = f.second
    val s: String = strings[0]
    val o2: ProtocolMessage = ToggleSetting(b, s1)
    api.sendRequest(s, o2, )
  }

  public companion object {
    private val strings: Array<String>

    // A single-char chunk gets one extra XOR before decoding.
    private final fun toXorChars(k: String): CharArray {
      val s: CharArray = k.toCharArray()
      if (s.size < 2) s[0] = (s[0].toInt() xor 35).toChar()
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
          0 -> z2 = 110
          1 -> z2 = 115
          2 -> z2 = 106
          3 -> z2 = 111
          4 -> z2 = 38
          5 -> z2 = 54
          else -> z2 = 35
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
      var k1: Int = '\u0011'.toInt()
      while (true) {
        k++
        val substring: String = s.substring(k, k + k1)
        val chars: CharArray = toXorChars(substring)
        strings[j++] = decryptChars(95, chars,)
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
