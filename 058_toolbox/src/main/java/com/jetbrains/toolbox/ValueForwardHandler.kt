package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ValueForwardHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<CertificateInfo, Unit> {
  override fun invoke(p1: CertificateInfo) = forwardValue(p1)

  fun forwardValue(info: CertificateInfo) {
    // The dispatcher receives whatever toAttributes returns; the handler does not filter or copy
    // it.
    CommandDispatcher.addEntry(dispatcher, strings[0], info.toAttributes())
  }
  companion object {
    // Decodes the XOR-encoded string table; each entry after the first is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val array = arrayOfNulls<String>(2)
      var last = 0
      val encoded = ""
      val length = encoded.length
      // The first entry is 26 characters wide. The code of the length character after it sets the
      // next width.
      var stride = 26
      var index = -1
      while (true) {
        index++
        array[last++] = xorDecode(74, toCharBuffer(encoded.substring(index, index + stride)))
        index += stride
        if (index >= length) {
          break
        }
        // The loop bumps the index past this length character before it takes the next slice.
        stride = encoded.get(index).toInt()
      }
      array as Array<String>
    }


    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-character entry gets the extra XOR with 85.
        chars[0] = (chars[0].toInt() xor 85).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each character is XORed with key 74 combined with the seven-value mask for its position
        // modulo 7.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(53, 9, 127, 2, 86, 20, 85)[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
