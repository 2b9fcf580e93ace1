/*
 * Exposes a process's standard error stream as a `(Process) -> InputStream` function value.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

private object ErrorStreamGetter : Function1<Process, InputStream> {
  override fun invoke(process: Process) = process.errorStream
}
