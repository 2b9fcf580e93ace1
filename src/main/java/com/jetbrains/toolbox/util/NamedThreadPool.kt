/*
 * Builds a thread pool that starts threads only when needed, up to a cap, and names each thread
 * from a prefix plus a counter.
 */
package com.jetbrains.toolbox.util

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

fun namedThreadPool(prefix:String, maximumPoolSize:Int, threadPriority:Int = Thread.NORM_PRIORITY) = ThreadPoolExecutor(
  0, maximumPoolSize,
  30L, TimeUnit.SECONDS,
  SynchronousQueue(),
  object: ThreadFactory {
    val count = AtomicInteger()
    override fun newThread(r:Runnable):Thread {
      // Numbering starts at zero, giving names like "prefix 0" and "prefix 1".
      return Thread(r, "$prefix ${count.getAndIncrement()}").also { 
        // Daemon threads don't stop the JVM from exiting.
        it.isDaemon = true
        it.priority = threadPriority 
      }
    }
  }
)
