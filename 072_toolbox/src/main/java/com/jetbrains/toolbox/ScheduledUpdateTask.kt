/*
 * A timer task that logs a message, reports a scheduled-update error event when the environment is
 * unrestricted, and then always turns on automatic feed updates.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.a.W9

class ScheduledUpdateTask(
    private val feedPresenter: FeedPresenter
) : TimerTask() {
    override fun run() {
        val sharedValues = AppContext.sharedValues
        W9.i.b(strings[1])

        // Both branches can log the same message; the unrestricted branch logs it only when the
        // shared values are null.
        if (ShellShortcuts.isUnrestrictedEnvironment()) {
            feedPresenter.eventReporter.reportError(FeedEvent.SCHEDULED_UPDATE)
            if (sharedValues == null) {
                W9.i.b(strings[0])
            }
        } else {
            W9.i.b(strings[0])
        }

        // Runs after either branch, so auto-update is enabled whatever the environment check
        // returns.
        feedPresenter.setAutoUpdate(true)
    }

    companion object {
        private val strings = arrayOf(
            "",
            ""
        )
    }
}
