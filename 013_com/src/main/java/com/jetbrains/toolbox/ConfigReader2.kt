/*
 * Copies one setting from parsed config objects into a SettingsStore. invoke looks up a nested
 * section in root, reads one string from stores and a name and a value from that section, and
 * passes all three to setPair. The lookup keys come from a string table that the companion decodes
 * once, on first use of the class, so every invoke reuses the same interned strings.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

private class ConfigReader2(
   private val root: Zga,
   private val stores: Zga
) : Function1<SettingsStore, Unit> {

   override fun invoke(store: SettingsStore) {
      val section = root.Zc(decodedStrings[2])
         .asObjectOrEmpty()

      val expectedKey = getStringOrDefault(stores.Zc(decodedStrings[4]))
      val settingName = getStringOrDefault(section.Zc(decodedStrings[3]))
      val settingValue = getStringOrDefault(section.Zc(decodedStrings[1]))

      store.setPair(expectedKey, settingName, settingValue)
   }

   companion object {
      private val decodedStrings = decodeStrings()

      // Decodes the obfuscated string table; the first part uses key 65, the second key 118.
      private fun decodeStrings(): Array<String> {
         val ss = Array(5) { "" }
         var i = 0
         var s = ""
         var length = "".length
         var c = '\u0002'
         var i1 = -1
         // Phase one (i3 = -1) decodes the length-prefixed segments of the first table with key
         // 65. When that table runs out, s and the cursor are reset to a second table, and phase
         // two (i3 = 0) decodes it with key 118 until it ends.
         outer@ while (true) {
            var i2 = 65
            i1++
            var s1 = s.substring(i1, i1 + c.code)
            var i3 = -1
            while (true) {
               val s2 = xorDecode(i2, prepareChars(s1))
               when (i3) {
                  0 -> {
                     ss[i++] = s2
                     i1 += c.code
                     if (i1 >= length) break@outer
                     c = s[i1]
                  }
                  else -> {
                     ss[i++] = s2
                     i1 += c.code
                     if (i1 < length) {
                        c = s[i1]
                        continue@outer
                     }
                     s = ""
                     length = "".length
                     c = '\u0002'
                     i1 = -1
                  }
               }
               i2 = 118
               i1++
               s1 = s.substring(i1, i1 + c.code)
               i3 = 0
            }
         }
         return ss
      }

      private fun prepareChars(s: String): CharArray {
         val cs = s.toCharArray()
         // Only one-character segments get this extra XOR with 0x34, applied before the positional
         // XOR in xorDecode; longer segments pass through unchanged.
         if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x34).toChar()
         }
         return cs
      }

      private fun xorDecode(i: Int, cs: CharArray): String {
         for (i2 in cs.indices) {
            val i7 = when (i2 % 7) {
               0 -> 71
               1 -> 9
               2 -> 107
               3 -> 48
               4 -> 20
               5 -> 98
               else -> 52
            }
            cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
         }
         return String(cs).intern()
      }
   }
}
