/*
 * Sorts throwables into fatal ones (VM and linkage errors, interruption, cancellation) and the
 * rest, so a catch block can rethrow the fatal ones and keep handling the others.
 */
package com.jetbrains.toolbox.common

import java.util.concurrent.CancellationException

fun Throwable.nonFatalOrThrow(): Throwable {
  if (isFatal(this)) throw this
  return this
}

fun isFatal(t: Throwable): Boolean {
  // VirtualMachineError includes OutOfMemoryError, StackOverflowError and InternalError
  // LinkageError includes NoClassDefFoundError
  return t is VirtualMachineError || t is InterruptedException || t is LinkageError || t is CancellationException
}

/**
 * Separate JVM names keep the top-level function, this extension and the property getter from all
 * compiling to isFatal(Throwable).
 */
@JvmName("isFatalReceiver")
fun Throwable.isFatal(): Boolean = isFatal(this)

val Throwable.isFatal: Boolean
  @JvmName("isFatalProperty") get() = isFatal(this)
