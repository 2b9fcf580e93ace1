/*
 * Mutable record of one progress task's display fields, shared by reference between
 * ProgressController and TaskManager. The counter and running flag are atomics, while the other
 * fields are plain properties that are simply reassigned.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class ProgressState(
  val name: String,
  val createdAt: Long,
  message: Message,
  counter: AtomicLong,
  max: Long,
  type: ProgressMode,
  status: String,
  cancelable: Boolean,
  running: AtomicBoolean
) {
  var message: Message
  val counter: AtomicLong
  /**
   * Filled from the constructor's max parameter.
   */
  var total: Long
  var type: ProgressMode
  var status: String
  var cancelable: Boolean
  val running: AtomicBoolean

  init {
    this.message = message
    this.counter = counter
    total = max
    this.type = type
    this.status = status
    this.cancelable = cancelable
    this.running = running
  }
}
