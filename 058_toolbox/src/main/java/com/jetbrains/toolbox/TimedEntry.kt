package com.jetbrains.toolbox

/**
 * Entry pairing a [key] and a [timestamp] with a [value].
 */
data class TimedEntry(val key: String, val timestamp: Long, val value: ItemSource)
