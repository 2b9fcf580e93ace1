/*
 * Passes the timer's current long value to the reporter's reportProgress; the receiver is unused.
 */
package com.jetbrains.toolbox

import c.a.Cl

import kotlin.jvm.internal.Ref

internal suspend fun Cl.delayFor(timer: Ref.LongRef, delayer: ProgressReporter) {
  delayer.reportProgress(timer.element)
}
