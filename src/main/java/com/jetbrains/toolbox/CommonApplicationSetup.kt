package com.jetbrains.toolbox

/**
 * The start-up settings the program's processes share.
 */
object CommonApplicationSetup {
  /**
   * The coroutine scheduler reads these once, when the dispatchers first start, so they are set
   * before anything touches a dispatcher.
   */
  fun setupSystemProperties() {
    System.setProperty("kotlinx.coroutines.io.parallelism", "256")
    System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "2")
    System.setProperty("kotlinx.coroutines.scheduler.keep.alive.sec", "10")
    System.setProperty("kotlinx.coroutines.scheduler.blocking.parallelism", "64")
    System.setProperty("kotlinx.coroutines.default.parallelism", "64")
  }
}
