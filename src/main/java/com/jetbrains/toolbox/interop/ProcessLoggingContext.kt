package com.jetbrains.toolbox.interop

import org.slf4j.MDC

/**
 * Runs [action] with the log prefix naming the process and the thread that serves it (for example
 * "[git]-42 > stdout > "), so every line logged from that thread says which process it is about.
 * The thread's earlier logging context is restored afterwards.
 */
fun <T> withProcessLoggingContext(processName: String, threadName: String, action: () -> T): T {
  val previous = MDC.getCopyOfContextMap()
  MDC.put("prefix", "$processName > $threadName > ")
  try {
    return action()
  } finally {
    if (previous == null) MDC.clear() else MDC.setContextMap(previous)
  }
}
