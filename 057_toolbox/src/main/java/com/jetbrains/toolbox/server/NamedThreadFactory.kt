/*
 * Creates unstarted daemon threads, naming each one with a shared prefix decoded once when the
 * class loads, followed by a running number.
 */
package com.jetbrains.toolbox.server

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

internal class NamedThreadFactory : ThreadFactory {

  private val counter = AtomicInteger(1)

  override fun newThread(r: Runnable): Thread {
    // incrementAndGet on a counter that starts at 1 gives the first thread suffix 2 and the next
    // one 3, and the atomic counter keeps numbers unique across concurrent calls.
    return thread(start = false, isDaemon = true, name = "$namePrefix${counter.incrementAndGet()}") {
      r.run()
    }
  }

  companion object {
    private val namePrefix = decode(18, prepareChars(""))

    private fun prepareChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 26
          1 -> 22
          2 -> 80
          3 -> 24
          4 -> 67
          5 -> 8
          else -> 96
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

}
