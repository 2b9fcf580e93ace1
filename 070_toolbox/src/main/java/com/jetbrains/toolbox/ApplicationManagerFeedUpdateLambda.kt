package com.jetbrains.toolbox

private class ApplicationManagerFeedUpdateLambda(
  private val itemInstaller: ItemInstaller2
) : suspend (Unit) -> Unit {

  public override suspend fun invoke(value: Unit) {
    val f: Unit = value
    itemInstaller.publishState(UpdateReason.LOCAL_FEED_UPDATED, )
    itemInstaller.getReasonChannel().emit( UpdateReason.LOCAL_FEED_UPDATED, )
  }

  companion object {
    private val strings: Array<String>

    // A single-char chunk gets one extra XOR before decoding.
    private final fun toXorChars(k: String): CharArray {
      val s: CharArray = k.toCharArray()
      if (s.size < 2) s[0] = (s[0].toInt() xor 100).toChar()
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
          0 -> z2 = 59
          1 -> z2 = 127
          2 -> z2 = 38
          3 -> z2 = 99
          4 -> z2 = 102
          5 -> z2 = 86
          else -> z2 = 100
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
      val strings: Array<String?> = arrayOfNulls<String>(2)
      var k: Int = -1
      var k1: Int = '/'.toInt()
      while (true) {
        k++
        val substring: String = s.substring(k, k + k1)
        val chars: CharArray = toXorChars(substring)
        strings[j++] = decryptChars(51, chars,)
        k += k1
        if (k >= length) {
          break
        }
        k1 = s.get(k).toInt()
      }
      this.strings =
        (strings as Array<Any?>) as Array<String>
    }
  }
}
