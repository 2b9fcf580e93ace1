/*
 * Makes unstarted daemon threads, each numbered from this factory's own counter, so they never
 * keep the JVM alive.
 */
package com.jetbrains.toolbox.cache

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

internal class NamedThreadFactory internal constructor() : ThreadFactory {

  /**
   * incrementAndGet runs before the name is built, so the first thread gets number 2, not 1.
   */
  private val threadCounter = AtomicInteger(1)

  companion object {
    private val namePrefix = ""
  }

  override fun newThread(r: Runnable): Thread =
    thread(start = false, isDaemon = true, name = namePrefix + threadCounter.incrementAndGet()) { r.run() }
}
