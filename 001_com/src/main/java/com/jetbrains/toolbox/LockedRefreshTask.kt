/*
 * On each tick, prepares AppConstants, then holds its lock while cancelling the timer if disabled
 * and launching a LocalApplicationsLock coroutine.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

class LockedRefreshTask constructor(internal val appConstants: AppConstants) : TimerTask() {

    override fun run() {
        appConstants.prepare()
        appConstants.lock.withLock {
            // The launch happens even after cancelling, so a disabled tick still runs once more.
            if (!appConstants.isEnabled) {
                appConstants.timer.cancel()
            }
            CoroutineLauncher.launch(LocalApplicationsLock(this))
            Unit
        }
    }
}
