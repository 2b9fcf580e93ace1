/*
 * A TimerTask that asks the update checker to check for updates, passing true, each time the timer
 * fires it.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class DeferredUpdateTask(
        private val checker: UpdateChecker,
        private val force: Boolean,
        private val listener: UpdateResultListener
) : TimerTask() {

    override fun run() {
        checker.checkForUpdates(true)
    }
}
