package com.jetbrains.toolbox.ex.stdlib.management

import java.lang.management.ManagementFactory

/**
 * True only when this JVM was started with a jdwp agent, so a debugger can attach to it; any
 * failure to read the JVM's arguments counts as false.
 */
fun isDebuggerAttachAllowed(): Boolean =
  try {
    ManagementFactory.getRuntimeMXBean().inputArguments.any { it.contains("-agentlib:jdwp") }
  } catch (_: Throwable) {
    false
  }
