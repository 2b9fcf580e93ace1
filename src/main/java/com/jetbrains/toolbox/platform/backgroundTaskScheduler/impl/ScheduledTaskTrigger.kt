package com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl

import kotlinx.coroutines.channels.Channel

/**
 * Holds no state; every call returns null without suspending.
 */
internal class ScheduledTaskTrigger {
    /**
     * Provides no channel to run the scheduled task earlier; always returns null.
     */
    suspend operator fun invoke(): Channel<Unit>? = null
}
