/*
 * Builds an array from a list of items and stores it on the target under one table key. invoke
 * forwards to collectItems, which keeps one object from JsonHelper.objectOf for each item whose
 * nested details are not empty and then writes the whole list in a single call after the loop.
 * Lookup strings come from a companion table that is filled once at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class ItemCollector(val scheduler: UpdateScheduler, val context: VersionSelector, val items: fQ) : Lambda<Unit>(1), (fR) -> Unit {
   override operator fun invoke(target: fR) {
      this.collectItems(target)
   }

   fun collectItems(target: fR) {
      val guard = Guard.cachedInts
      val key = strings[1]
      val collected = ArrayList<fR>()
      for (item in this.items) {
         val entry = JsonHelper.asObject(item)
         val details = JsonHelper.asObject(entry.a(strings[4]))
         val result = if (!JsonHelper.isEmpty(details)) JsonHelper.objectOf() else null
         if (result != null) {
            collected.add(result)
         }
         // A null guard ends the loop after the first item, so at most one object is collected.
         if (guard == null) {
            break
         }
      }
      // The array is written even when nothing was collected, so the target gets the key with a
      // possibly empty array.
      target.a(key, JsonHelper.createArray(collected))
   }

   @Suppress("UNCHECKED_CAST")
   companion object {
      private val strings: Array<String>

      init {
         // Encrypted string table: length-prefixed chunks in two parts, each with its own seed
         val table = arrayOfNulls<String>(5)
         var count = 0
         var data = ""
         var length = data.length
         var chunkLength = 8
         var seed = 52
         var secondPart = false
         var index = -1
         while (true) {
            index++
            table[count++] = decrypt(seed, prepare(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
               chunkLength = data[index].code
               continue
            }
            if (secondPart) {
               break
            }
            secondPart = true
            data = ""
            length = data.length
            // The second part restarts at index -1 with its own first chunk length and seed, and
            // its strings follow the first part's strings in the table.
            chunkLength = 15
            seed = 23
            index = -1
         }
         strings = table as Array<String>
      }

      private fun prepare(text: String): CharArray {
         val chars = text.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x23).toChar()
         }
         return chars
      }

      private fun decrypt(seed: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val mask = when (i % 7) {
               0 -> 106
               1 -> 81
               2 -> 107
               3 -> 122
               4 -> 94
               5 -> 84
               else -> 35
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
