/*
 * Bundles one item's id, timestamp and mutable state; counter and cancelled are atomic holders
 * whose references stay fixed while their contents change.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DownloadEntry(
  val id: String,
  val timestamp: Long,
  var path: String,
  val counter: AtomicLong,
  var progress: Long,
  var status: ItemVisibility,
  var label: String,
  var enabled: Boolean,
  val cancelled: AtomicBoolean
)
