/*
 * Builds two string constants when the file loads, by splitting a packed string into
 * length-prefixed chunks and turning each chunk back into text with a repeating XOR key.
 */
package com.jetbrains.toolbox

private val decoded: Array<String?> = run {
   val abcd = ""
   var s_id = 0
   val N = abcd.length
   val ss = arrayOfNulls<String>(2)
   var n = 4
   var j = -1
   while (true) {
      // The first chunk is 4 chars long; after each chunk, the next char gives the length of the
      // following one.
      j++
      ss[s_id++] = decodeString(0x4e, decodeChars(abcd.substring(j, j + n)))
      j += n
      if (j >= N) {
         return@run ss
      }
      n = abcd[j].code
   }
   @Suppress("UNREACHABLE_CODE") // gives the lambda its result type
   throw IllegalStateException()
}

@JvmField
val APPLICATIONS_SUBDIRECTORY = decoded[0]!!

@JvmField
val LATEST_SYMLINK = decoded[1]!!

private fun decodeChars(encoded: String): CharArray {
   val chars = encoded.toCharArray()
   if (chars.size < 2) {
      // A one-char chunk gets an extra XOR with 0x44 before the shared key.
      chars[0] = (0x44 xor chars[0].code).toChar()
   }
   return chars
}

private fun decodeString(seed: Int, c: CharArray): String {
   for (i in 0..<c.size) {
      // The key cycles every 7 positions; index 8 uses 8 % 7 = 1, so it is 0x4e xor 0x0d.
      c[i] = (c[i].code xor (seed xor when (i % 7) {
         0 -> 0x5f
         1 -> 0xd
         2 -> 0x6a
         3 -> 0x25
         4 -> 0x36
         5 -> 0x21
         else -> 0x44
      })).toChar()
   }
   // Interning makes equal results share one instance.
   return String(c).intern()
}
