/*
 * Reports calls made on the AWT event thread, reacting as the TOOLBOX_IO_ON_MAIN_THREAD
 * environment variable says: nothing when it is unset or empty, log an error, throw, or log and
 * exit with status 1. The guard is built lazily on the first assertNotMainThread call, so an
 * unknown value fails at that call rather than at startup.
 */
package com.jetbrains.toolbox.common.concurrent

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import kotlin.system.exitProcess

private val LOG = Logger.tag("ThreadGuard")

// The AWT event dispatch thread is recognised by its name
private val isMainThread: (Thread) -> Boolean = { thread -> thread.name.startsWith("AWT-EventQueue") }

private val guard by lazy {
  when (val level = System.getenv("TOOLBOX_IO_ON_MAIN_THREAD")) {
    null -> ThreadGuard {}
    "",
    -> ThreadGuard {}
    "log",
    -> ThreadGuard {
      if (isMainThread(Thread.currentThread())) LOG.error(exception(it))
    }
    "throw" -> ThreadGuard {
      if (isMainThread(Thread.currentThread())) throw exception(it)
    }
    "terminate" -> ThreadGuard {
      if (isMainThread(Thread.currentThread())) {
        LOG.error(exception(it))
        exitProcess(1)
      }
    }
    else -> throw Exception("Unknown guard level='$level'")
  }
}

/**
 * The trace starts inside this file, so every frame from this file is dropped and the caller of
 * assertNotMainThread comes first; for a frame com.x.Foo.readConfig the default reason becomes
 * "Foo.readConfig".
 */
private fun exception(reason: String?): IoOnMainThreadException {
  val prunedStacktrace = Exception().stackTrace.let { trace ->
    trace.dropWhile { it.fileName == trace.first().fileName }.toTypedArray()
  }
  return IoOnMainThreadException(
    reason ?: prunedStacktrace.first().let { "${it.className.substringAfterLast(".")}.${it.methodName}" }
  ).apply { stackTrace = prunedStacktrace }
}

fun assertNotMainThread(reason: String? = null) {
  guard.assertNotMainThread(reason)
}
