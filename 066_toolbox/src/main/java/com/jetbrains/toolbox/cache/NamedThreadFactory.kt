/*
 * Creates threads for the server's pool. Each is unstarted and a daemon, named by a fixed prefix
 * plus a running number, and runs the task wrapped in RunnableTask.
 */
package com.jetbrains.toolbox.cache

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

class NamedThreadFactory internal constructor() : ThreadFactory {
  /**
   * incrementAndGet runs before use, so the first thread is numbered 2, the next 3.
   */
  private val counter = AtomicInteger(1)

  /**
   * start is false because the executor starts the thread. As daemons, these threads do not keep
   * the JVM alive.
   */
  override fun newThread(r: Runnable): Thread = thread(
    start = false,
    isDaemon = true,
    name = "$poolPrefix${counter.incrementAndGet()}",
    block = RunnableTask(r)
  )

  companion object {
    // Computed once, when the class loads.
    private val poolPrefix = decode(105, prepare(""))

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 77
          1 -> 63
          2 -> 97
          3 -> 57
          4 -> 71
          5 -> 81
          else -> 62
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
