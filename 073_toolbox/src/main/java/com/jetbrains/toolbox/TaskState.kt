/*
 * Holds the mutable state of one named task: counter and running are atomic, while the var fields
 * are plain properties.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class TaskState(
    val name: String,
    val createdAt: Long,
    var url: String,
    val counter: AtomicLong,
    var size: Long,
    var config: ProgressMode,
    var label: String,
    var enabled: Boolean,
    val running: AtomicBoolean
)
