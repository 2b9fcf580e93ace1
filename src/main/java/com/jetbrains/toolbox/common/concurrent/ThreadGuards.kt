package com.jetbrains.toolbox.common.concurrent

/** Checks that the calling thread may do blocking I/O; [reason] names the operation. */
fun interface ThreadGuard {
  fun assertNotMainThread(reason: String?)
}

/** Blocking I/O was attempted on the UI thread. */
class IoOnMainThreadException(message: String) : RuntimeException(message)
