/*
 * Holds one download's state. bytesDone and cancelled are atomic so threads can share them without
 * locking, while the var fields are plain.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DownloadRecord(
    val id: String,
    val lastUpdated: Long,
    var path: String,

    val bytesDone: AtomicLong,
    var totalBytes: Long,

    var status: Priority,
    var url: String,
    var resumable: Boolean,

    val cancelled: AtomicBoolean
)
