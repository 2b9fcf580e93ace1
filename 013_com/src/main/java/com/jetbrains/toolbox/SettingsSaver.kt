/*
 * Queues a product's node on an ActionHandler and then starts an update. invoke wraps
 * product.ensureNode(false) in a one-field object keyed by decoded entry 0, enqueues it under
 * entry 2, and only then calls runUpdateScript on the handler's updater. The calls run in that
 * order, so the node is queued before the update script starts.
 */
package com.jetbrains.toolbox

private class SettingsSaver(private val handler: ActionHandler) : Function1<ProductInfo2, Unit> {

   override fun invoke(product: ProductInfo2) {

      val config = objectOf(
         decodedStrings[0] to product.ensureNode(false)
      )

      handler.enqueue(decodedStrings[2], config)
      handler.updater.runUpdateScript()
   }

   companion object {
      private val decodedStrings = decodeStrings()

      // Decodes the obfuscated string table.
      private fun decodeStrings(): Array<String> {
         val ss = Array(3) { "" }
         var i = 0
         val s = ""
         val length = "".length
         // The value '\t' makes the first segment nine characters long; later lengths are read
         // from the table.
         var c = '\t'
         var i1 = -1
         while (true) {
            i1++
            val s1 = xorDecode(37, prepareChars(s.substring(i1, i1 + c.code)))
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
            cs[0] = (cs[0].code xor 0x33).toChar()
         }
         return cs
      }

      private fun xorDecode(i: Int, cs: CharArray): String {
         for (i2 in cs.indices) {
            val i7 = when (i2 % 7) {
               0 -> 22
               1 -> 88
               2 -> 56
               3 -> 55
               4 -> 88
               5 -> 110
               else -> 51
            }
            // With key 37, index 1 uses 37 xor 88 = 125, and index 6 uses 37 xor 51 = 22.
            cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
         }
         return String(cs).intern()
      }
   }
}
