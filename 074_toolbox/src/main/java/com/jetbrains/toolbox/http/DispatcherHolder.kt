/*
 * Builds a coroutine scope from an EntryManager. Its context combines the manager's job, a
 * coroutine name taken from a string table, and a dispatcher wrapping the manager's executor.
 * Cancelling that job cancels coroutines launched here, and their work runs on the executor's
 * threads. The string table is built once per class by cutting a constant into length-prefixed
 * chunks and XOR-ing each chunk.
 */
package com.jetbrains.toolbox.http

import java.util.concurrent.ExecutorService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

class DispatcherHolder internal constructor(private val entryManager: EntryManager) : CoroutineScope {
   override val coroutineContext: CoroutineContext

   init {
      val context: CoroutineContext = entryManager.job + CoroutineName(strings[1])
      val service: ExecutorService = entryManager.executor
      coroutineContext = context + service.asCoroutineDispatcher()
   }

   companion object {
      private val strings: Array<String> = decodeStrings()

      // Decodes the obfuscated string table.
      @Suppress("UNCHECKED_CAST")
      private fun decodeStrings(): Array<String> {
         val result = arrayOfNulls<String>(2)
         var index = 0
         val data = ""
         val length = data.length
         var chunkLength = 10
         var pos = -1

         // The first chunk is 10 chars long. After each chunk, the char at pos holds the next
         // chunk's length, and the pos++ at the top of the loop skips it. The loop stops when pos
         // reaches the end. More than two chunks would overflow the two-slot result array.
         while (true) {
            pos++
            result[index++] = xor(80, toScrambledChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= length) {
               break
            }
            chunkLength = data[pos].code
         }

         return result as Array<String>
      }

      private fun toScrambledChars(value: String): CharArray {
         val chars: CharArray = value.toCharArray()
         // Only a one-char chunk gets an extra XOR with 86; longer chunks pass through unchanged.
         if (chars.size < 2) {
            chars[0] = (86 xor chars[0].code).toChar()
         }

         return chars
      }

      private fun xor(key: Int, chars: CharArray): String {
         val length: Int = chars.size
         var index = 0

         while (index < length) {
            val current: Char = chars[index]
            // The mask repeats every 7 positions, and each char is XOR-ed with key xor mask; for
            // key 80 at index 0 that is 80 xor 107 = 59.
            val mask: Int = when (index % 7) {
               0 -> 107
               1 -> 101
               2 -> 79
               3 -> 49
               4 -> 101
               5 -> 78
               else -> 86
            }

            chars[index] = (current.code xor (key xor mask)).toChar()
            ++index
         }

         // intern returns the canonical pooled instance of the decoded string.
         return String(chars).intern()
      }
   }
}
