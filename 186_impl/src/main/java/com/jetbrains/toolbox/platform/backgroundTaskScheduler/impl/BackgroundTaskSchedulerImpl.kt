package com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Used as both the strict interval and the relaxed window's lower bound.
 */
val BACKGROUND_TASK_PERIOD = 1.toDuration(DurationUnit.HOURS)
