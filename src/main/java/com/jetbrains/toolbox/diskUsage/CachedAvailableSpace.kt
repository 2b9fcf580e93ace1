package com.jetbrains.toolbox.diskUsage

import kotlin.time.Instant

/**
 * Last known available-space reading. [value] is null when no reading could be taken.
 * [checkedAt] is the time the reading was taken.
 */
@Suppress("PropertyName")
internal data class CachedAvailableSpace(val value: Long?, val checkedAt: Instant)
