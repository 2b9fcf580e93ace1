/*
 * File-private constants: a cleanup delay of one to two minutes and a limit of 60 files.
 */
package com.jetbrains.toolbox.openssh

import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val minCleanupDelay = 1.toDuration(DurationUnit.MINUTES)
private val maxCleanupDelay = 2.toDuration(DurationUnit.MINUTES)

private val filesCountLimit = 60
