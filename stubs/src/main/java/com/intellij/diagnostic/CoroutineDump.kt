// Stand-in for the platform's coroutine dump helpers: switches kotlinx-coroutines' debug probes on
// and renders every live coroutine with its state and stack.
package com.intellij.diagnostic

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.debug.DebugProbes

/** Starts recording coroutine creation and suspension, so that [dumpCoroutines] can list them. */
fun enableCoroutineDump() {
  if (!DebugProbes.isInstalled) {
    DebugProbes.enableCreationStackTraces = false
    DebugProbes.install()
  }
}

/** Every live coroutine with its state and stack; empty when recording was never switched on. */
fun dumpCoroutines(): String {
  if (!DebugProbes.isInstalled) return ""
  val bytes = ByteArrayOutputStream()
  PrintStream(bytes, true, Charsets.UTF_8).use { DebugProbes.dumpCoroutines(it) }
  return bytes.toString(Charsets.UTF_8)
}
