package com.jetbrains.toolbox.entry

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

/** Waits for the Agent to end after a normal termination request; false when it still runs after 10 seconds. */
internal suspend fun waitUntilFinishedNormally(process: ProcessHandle): Boolean = waitUntilFinished(process, 10.seconds)

/** Waits for the Agent to end after it was killed; false when it still runs after 5 seconds. */
internal suspend fun waitUntilFinishedForcibly(process: ProcessHandle): Boolean = waitUntilFinished(process, 5.seconds)

private suspend fun waitUntilFinished(process: ProcessHandle, timeout: Duration): Boolean =
  withTimeoutOrNull(timeout) { process.onExit().await() } != null || !process.isAlive
