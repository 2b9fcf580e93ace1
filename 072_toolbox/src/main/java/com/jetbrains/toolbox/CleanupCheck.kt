/*
 * Acts as a one-argument function on an fR value. It builds settings from that value through
 * ItemSorter.factory and passes the first decoded message to r.f only when those settings report a
 * nonzero status count. The message table is filled once, when the object is initialised, from
 * length-prefixed chunks that are XOR-reversed one character at a time.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal object CleanupCheck : Lambda<Unit>(1), Function1<fR, Unit> {
  // Messages are kept encrypted and decoded when the class is loaded.
  private val strings: Array<String> = decodeStrings()

  override fun invoke(r: fR) {
    val settings = ItemSorter.factory.createSettings(r)
    // A zero count returns early, so r.f is not called at all.
    if (settings.status.count == 0) return
    r.f(strings[0])
  }

  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    decodeSegment("", 18, 115, result, 0)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  // Each chunk is preceded by a char holding its length; the first length is given.
  private fun decodeSegment(
      source: String,
      firstLength: Int,
      key: Int,
      target: Array<String?>,
      start: Int
  ): Int {
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
      target[count++] = decrypt(key, toChars(source.substring(index, index + length)))
      index += length
      if (index >= source.length) return count
      length = source[index].code
      index++
    }
  }

  private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x52).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask repeats every seven characters, so index 9 takes the branch for 9 % 7 = 2.
      val mask = when (index % 7) {
        0 -> 125
        1 -> 55
        2 -> 84
        3 -> 56
        4 -> 14
        5 -> 52
        else -> 82
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
