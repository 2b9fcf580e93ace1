/*
 * Runs LockedUpdateBlock while holding the task manager's lock, blocking with runBlocking so the
 * block finishes before the lock is released.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking

internal class LockedUpdateCoroutine(
    private val scope: ProgressTaskManager,
) : suspend () -> Unit {

    override suspend fun invoke() {
        scope.lock.withLock {
            runBlocking(LockedUpdateBlock(null, this))
        }
    }
}
