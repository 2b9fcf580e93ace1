/*
 * Creates threads for an executor: each thread runs the given task, is a daemon so it does not
 * keep the JVM alive, gets priority 3, and is named by a fixed prefix plus a counter. The prefix
 * is computed once in the companion object by XOR-ing a constant string position by position.
 */
package com.jetbrains.toolbox.http

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class DaemonThreadFactory internal constructor() : ThreadFactory {
   /**
    * Shared by all threads from this factory; getAndIncrement gives suffixes 0, 1, 2 and so on,
    * unique even under concurrent newThread calls.
    */
   private val threadNumber: AtomicInteger = AtomicInteger()

   override fun newThread(r: Runnable): Thread {
      val thread = Thread(r, namePrefix + this.threadNumber.getAndIncrement())
      thread.isDaemon = true
      thread.priority = 3
      return thread
   }

   companion object {
      private val namePrefix: String = xor(116, toScrambledChars(""))

      private fun toScrambledChars(value: String): CharArray {
         val chars: CharArray = value.toCharArray()
         if (chars.size < 2) {
            chars[0] = (122 xor chars[0].code).toChar()
         }

         return chars
      }

      private fun xor(key: Int, chars: CharArray): String {
         val length: Int = chars.size
         var index = 0

         while (index < length) {
            val current: Char = chars[index]
            val mask: Int = when (index % 7) {
               0 -> 29
               1 -> 35
               2 -> 40
               3 -> 69
               4 -> 19
               5 -> 72
               else -> 122
            }

            chars[index] = (current.code xor (key xor mask)).toChar()
            ++index
         }

         return String(chars).intern()
      }
   }
}
