/*
 * Per-attempt state held in atomics so concurrent code can update it; the exit code starts at
 * Int.MAX_VALUE, the script error at null and the main instance PID at -1.
 */
package com.jetbrains.app.daemon.ssh.deploy

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class AttemptState {
    val shouldRedeploy = AtomicBoolean(false)

    val exitCode = AtomicInteger(Int.MAX_VALUE)
    val scriptError = AtomicReference<String?>(null)
    val mayBePowershellCore = AtomicBoolean(false)
    val interactiveSession = AtomicBoolean(false)
    val mainInstancePid = AtomicLong(-1)
}
