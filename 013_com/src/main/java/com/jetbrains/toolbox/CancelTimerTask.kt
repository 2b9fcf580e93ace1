/*
 * A timer task that takes the sender's state lock, cancels the poll timer if the sender is
 * disabled, and then launches a coroutine that constructs a SessionRefreshTask, which it does
 * whether or not the sender is enabled.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class CancelTimerTask(private val messageSender: MessageSender) : TimerTask() {
    override fun run() {
        val statusLock = messageSender.getStateLock()
        statusLock.lock()
        try {
            if (!messageSender.isEnabled()) {
                messageSender.getPollTimer()?.cancel()
            }
            CoroutineLauncher.launch { com.jetbrains.toolbox.SessionRefreshTask() }
        } finally {
            statusLock.unlock()
        }
    }
}
