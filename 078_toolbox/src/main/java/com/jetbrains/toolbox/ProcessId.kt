/*
 * Value type around a Long pid, compared by value.
 */
package com.jetbrains.toolbox

data class ProcessId(
    val pid: Long
)
