/*
 * Consumer that forcibly destroys a process handle and blocks until that process has exited.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

private object ProcessKiller : Consumer<ProcessHandle> {
  override fun accept(t: ProcessHandle) {
    t.destroyForcibly()
    t.onExit().join()
  }
}
