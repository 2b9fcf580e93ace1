/*
 * Hands a config object to an ActionHandler. invoke enqueues it under decoded table entry 1 and
 * does nothing else, so any work on the config is left to enqueue.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

private class SettingWriter(private val handler: ActionHandler) : Function1<Zga, Unit> {

   override fun invoke(config: Zga) {
      handler.enqueue(decodedStrings[1], config)
   }

   companion object {
      private val decodedStrings = decodeStrings()

      // Decodes the obfuscated string table.
      private fun decodeStrings(): Array<String> {
         val ss = Array(2) { "" }
         var i = 0
         val s = ""
         val length = "".length
         var c = '\u0002'
         var i1 = -1
         // Segment lengths come from the table itself, starting with 2 from the initial c. Each
         // segment is decoded with key 78 through the seven-step key cycle in xorDecode.
         while (true) {
            i1++
            val s1 = xorDecode(78, prepareChars(s.substring(i1, i1 + c.code)))
            ss[i++] = s1
            i1 += c.code
            if (i1 >= length) break
            c = s[i1]
         }
         return ss
      }

      private fun prepareChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x1c).toChar()
         }
         return cs
      }

      private fun xorDecode(i: Int, cs: CharArray): String {
         for (i2 in cs.indices) {
            val i7 = when (i2 % 7) {
               0 -> 79
               1 -> 31
               2 -> 8
               3 -> 55
               4 -> 36
               5 -> 13
               else -> 28
            }
            // At index 0, 78 xor 79 gives 1, so the first character of each segment changes only
            // in its lowest bit.
            cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
         }
         return String(cs).intern()
      }
   }
}
