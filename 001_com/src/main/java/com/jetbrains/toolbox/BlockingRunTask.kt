/*
 * Runs a refresh coroutine on the timer thread, blocking that thread until the coroutine finishes.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlinx.coroutines.runBlocking

class BlockingRunTask constructor(internal val manager: RefreshManager) : TimerTask() {
    override fun run() {
        runBlocking(HcRefreshCoroutine(this))
        Unit
    }
}
