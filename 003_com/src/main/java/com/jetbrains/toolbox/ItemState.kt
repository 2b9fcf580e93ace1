/*
 * Mutable record of one item's progress, shared with ActionSession; downloadedBytes and running
 * are atomic holders, the rest plain fields.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class ItemState(
    val itemId: String,
    val timestamp: Long,
    var title: String,
    val downloadedBytes: AtomicLong,
    var totalBytes: Long,
    var state: ProgressType,
    var path: String,
    var ready: Boolean,
    val running: AtomicBoolean
)
