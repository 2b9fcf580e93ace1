/*
 * Holds one transfer's mutable fields; TransferTask writes them and passes this same object to its
 * scheduler.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class TransferState(
  val id: String,
  var total: Long,
  var label: String,
  val counter: AtomicLong,
  var capacity: Long,
  var visibility: ProgressKind,
  var description: String,
  var hidden: Boolean,
  val cancelled: AtomicBoolean
)
