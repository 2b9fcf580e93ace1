package com.jetbrains.toolbox.openssh

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Thirty-second limit, named for how long a session is awaited.
 */
private val SESSION_AWAIT_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
