/*
 * Supplies a fixed pool of four threads made by ServerThreadFactory; each call builds a separate
 * pool.
 */
package com.jetbrains.toolbox.server

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object executorlambda : () -> ExecutorService {
   override fun invoke(): ExecutorService {
      val executor: ExecutorService = Executors.newFixedThreadPool(4, ServerThreadFactory())
      return executor
   }
}
