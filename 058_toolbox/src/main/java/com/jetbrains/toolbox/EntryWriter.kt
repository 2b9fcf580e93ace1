/*
 * Applies a list of entries to a ConfigStore: invoke forwards to writeEntries, which first sets
 * the store's locale to key and then, for each entry whose nested details are not empty, puts one
 * entry built from two string fields of those details. Lookup strings come by index from a
 * companion table that is filled once at class load by prepare and decrypt.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import kotlin.jvm.internal.Lambda

internal class EntryWriter(val scheduler: UpdateScheduler, val key: String, val entries: fQ) : Lambda<Unit>(1), (ConfigStore) -> Unit {
   override operator fun invoke(store: ConfigStore) {
      this.writeEntries(store)
   }

   fun writeEntries(store: ConfigStore) {
      // The guard is read once before the loop, and when it is null the loop stops after the first
      // item, so only that item can be written.
      val guard = Guard.cachedInts
      store.setLocale(this.key)
      for (item in this.entries) {
         val entry = JsonHelper.asObject(item)
         val details = JsonHelper.asObject(entry.a(strings[3]))
         if (!JsonHelper.isEmpty(details)) {
            // Entries with empty details are skipped, and every put passes true and this.key
            // unchanged.
            store.putEntry(JsonHelper.getStringOr(details.a(strings[0])), JsonHelper.getStringOr(details.a(strings[1])), true, this.key)
         }
         if (guard == null) {
            break
         }
      }
   }

   @Suppress("UNCHECKED_CAST")
   companion object {
      private val strings: Array<String>

      init {
         // Encrypted string table: length-prefixed chunks in two parts, each with its own seed
         val table = arrayOfNulls<String>(4)
         var count = 0
         var data = ""
         var length = data.length
         var chunkLength = 2
         var seed = 94
         var secondPart = false
         var index = -1
         while (true) {
            index++
            table[count++] = decrypt(seed, prepare(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
               // The char after each chunk holds the next chunk's length, and the next pass steps
               // over it through index++.
               chunkLength = data[index].code
               continue
            }
            if (secondPart) {
               break
            }
            secondPart = true
            data = ""
            length = data.length
            chunkLength = 12
            seed = 120
            index = -1
         }
         strings = table as Array<String>
      }

      private fun prepare(text: String): CharArray {
         val chars = text.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x16).toChar()
         }
         return chars
      }

      private fun decrypt(seed: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val mask = when (i % 7) {
               0 -> 81
               1 -> 111
               2 -> 123
               3 -> 123
               4 -> 59
               5 -> 81
               else -> 22
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
