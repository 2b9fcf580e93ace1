/*
 * Mutable download record. downloadedBytes and cancelFlag are atomic and can be read and set
 * across threads, while the other vars are plain fields.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DownloadTask2(
    val id: String,
    val lastModified: Long,
    var path: String,
    val downloadedBytes: AtomicLong,
    var totalBytes: Long,
    var status: DownloadStatus,
    var url: String,
    var paused: Boolean,
    val cancelFlag: AtomicBoolean
)
