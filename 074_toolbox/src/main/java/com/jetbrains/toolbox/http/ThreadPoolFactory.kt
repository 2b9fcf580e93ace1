/*
 * Each call creates a new fixed pool of four threads, built through NamedThreadFactory.
 */
package com.jetbrains.toolbox.http

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ThreadPoolFactory : () -> ExecutorService {
    operator override fun invoke(): ExecutorService {
        return Executors.newFixedThreadPool(4, NamedThreadFactory())
    }
}
