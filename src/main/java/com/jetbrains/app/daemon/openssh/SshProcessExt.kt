package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * Waits for the process to finish within [timeout]; if it does not, forcibly closes it
 * and then waits for its exit code.
 */
internal suspend fun SshProcess.awaitOrKill(timeout: Duration): Int {
    withContext(Dispatchers.IO) {
        withTimeoutOrNull(timeout) {
            awaitFinished()
        }
    }?.let { return it }
    close(true)
    return awaitFinished()
}

/**
 * Returns null on timeout and leaves the process open, unlike awaitOrKill.
 */
internal suspend fun SshProcess.await(timeout: Duration): Int? {
    return withContext(Dispatchers.IO) {
        withTimeoutOrNull(timeout) {
            awaitFinished()
        }
    }
}
