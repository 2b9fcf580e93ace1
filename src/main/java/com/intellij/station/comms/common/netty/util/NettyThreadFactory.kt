package com.intellij.station.comms.common.netty.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Makes the daemon threads of a netty event loop, named [prefix] and a number from [counter].
 */
class NettyThreadFactory(private val prefix: String, private val counter: AtomicInteger) : ThreadFactory {
  override fun newThread(r: Runnable): Thread =
    Thread(r, "$prefix ${counter.incrementAndGet()}").apply { isDaemon = true }
}
