/*
 * Removes one entry from a SettingsStore. invoke reads the key name from settings under decoded
 * table entry 1, passes it through getStringOrDefault and calls removeKey with the result. The
 * companion decodes its two-entry table on first use.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

private class SettingValueSender(private val settings: Zga) : Function1<SettingsStore, Unit> {

   override fun invoke(store: SettingsStore) {
      store.removeKey(getStringOrDefault(settings.Zc(decodedStrings[1])))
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
         // Segments are stored in order, so table entry 1 is the second decoded segment; every
         // segment is decoded with key 31.
         while (true) {
            i1++
            val s1 = xorDecode(31, prepareChars(s.substring(i1, i1 + c.code)))
            ss[i++] = s1
            i1 += c.code
            if (i1 >= length) break
            c = s[i1]
         }
         return ss
      }

      private fun prepareChars(s: String): CharArray {
         val cs = s.toCharArray()
         // Only one-character segments get this extra XOR with 0x76, applied before the positional
         // XOR.
         if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x76).toChar()
         }
         return cs
      }

      private fun xorDecode(i: Int, cs: CharArray): String {
         for (i2 in cs.indices) {
            val i7 = when (i2 % 7) {
               0 -> 29
               1 -> 118
               2 -> 13
               3 -> 75
               4 -> 26
               5 -> 29
               else -> 118
            }
            cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
         }
         return String(cs).intern()
      }
   }
}
