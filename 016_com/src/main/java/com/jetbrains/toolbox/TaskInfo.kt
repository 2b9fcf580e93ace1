package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// State of a single task
class TaskInfo(
    val id: String,
    val createdAt: Long,
    var name: String,
    val bytesDone: AtomicLong,
    var totalBytes: Long,
    var status: ProgressMode,
    var message: String,
    var isActive: Boolean,
    val started: AtomicBoolean
)
