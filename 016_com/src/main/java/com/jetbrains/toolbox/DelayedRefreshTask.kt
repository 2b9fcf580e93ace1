/*
 * Timer task that asks the progress tracker to publish, always with true, when it fires; the other
 * constructor values are only kept as internal fields.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class DelayedRefreshTask(internal val tracker: ProgressTracker,
                         internal val forceRefresh: Boolean,
                         internal val payload: ProgressSnapshot) : TimerTask() {

    override fun run() {
        tracker.publish(true)
    }
}
