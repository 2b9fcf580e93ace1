package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord

/**
 * Returns the count of events in a [ValidatedFusRecord] as a [CharSequence]
 */
object EventCountFormatter : (ValidatedFusRecord) -> CharSequence {
  override fun invoke(log: ValidatedFusRecord): CharSequence {
    val eventCount = log.events.count()
    return eventCount.toString()
  }
}
