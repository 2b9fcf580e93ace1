/*
 * Writes entries from the fQ list into Settings under prefix. writeEntries first sets prefix as
 * the root value. For each element it then reads a nested object by key strings[3]. If that object
 * is not null or empty, it adds the pair of that object's strings[1] and strings[0] values to a
 * list, with flag true and the prefix. b forwards to writeEntries. The companion's init builds the
 * four-slot string table in two passes, each with its own key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import kotlin.jvm.a.vr

internal class EntryWriter(
   private val presenter: FeedPresenter,
   private val prefix: String,
   private val entries: fQ
) : vr<Settings, Unit> {

   override fun b(p1: Settings) {
      this.writeEntries(p1)
   }

   fun writeEntries(options: Settings) {
      // This is read once, before the loop. If it is null, the loop breaks after the first
      // element, so at most one entry is added.
      val sharedValues = AppContext.sharedValues

      options.setRootValue(prefix)

      for (element in entries) {
         val ctx = element.toObject()
         val entry = EntryWriter.strings
         val meta = ctx.a(entry[3]).toObject()
         if (!meta.isNullOrEmpty()) {
            options.addToList(meta.a(entry[1]).getString(), meta.a(entry[0]).getString(), true, prefix)
         }

         if (sharedValues == null) {
            break
         }
      }

   }

   companion object {
      private val strings: Array<String>

      // Unpacks the two-part string table
      init {
         val table = Array(4) { "" }
         var count = 0
         var packed = ""
         var packedLength = packed.length
         var chunkLength = 14
         var offset = -1
         var key = 106
         var secondPart = false

         while (true) {
            offset++
            val chars = packed.substring(offset, offset + chunkLength).toCharArray()
            if (chars.size < 2) {
               chars[0] = (chars[0].code xor 0x71).toChar()
            }

            table[count++] = decode(key, chars)
            offset += chunkLength
            // Two sources feed one table. When the first runs out, the loop restarts on the second
            // with a new key and first chunk length. count keeps rising, so the second part's
            // strings land in the slots after the first part's.
            if (offset < packedLength) {
               chunkLength = packed[offset].code
            } else if (!secondPart) {
               packed = ""
               packedLength = packed.length
               chunkLength = 12
               offset = -1
               key = 123
               secondPart = true
            } else {
               break
            }
         }

         strings = table
      }

      private fun decode(key: Int, value: CharArray): String {
         var index = 0

         while (true) {
            if (value.size <= index) {
               return String(value).intern()
            }

            val salt: Int
            when (index % 7) {
               0 -> salt = 95
               1 -> salt = 25
               2 -> salt = 116
               3 -> salt = 44
               4 -> salt = 116
               5 -> salt = 82
               else -> salt = 113
            }

            value[index] = (value[index].code xor (key xor salt)).toChar()
            ++index
         }
      }
   }
}
