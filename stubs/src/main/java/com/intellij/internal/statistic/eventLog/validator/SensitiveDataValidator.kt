// Stand-in for the statistics library's validator: lets through only the events, and the event data,
// that the allow-list in the rule storage names.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport

class SensitiveDataValidator<S : ValidationRuleStorage<*>>(val storage: S) {

  /**
   * [event] when its group and event id are allowed and every data field passes its rules; null
   * (rejected) otherwise.
   */
  fun validateEvent(event: LogEvent): LogEvent? {
    val rules = storage.getGroupRules(event.group.id, event.group.version, event.build) ?: return null
    if (!rules.acceptsEventId(event.event.id)) return null
    if (!event.event.data.all { (name, value) -> rules.acceptsData(name, value) }) return null
    return event
  }

  /** [report] with only the events that pass [validateEvent]; records left empty are dropped. */
  fun validateReport(report: ValidatedFusReport): ValidatedFusReport =
    ValidatedFusReport(
      report.recorder,
      report.device,
      report.product,
      report.internal,
      report.records.map { record -> ValidatedFusRecord(record.events.mapNotNull { validateEvent(it) }) }
        .filter { it.events.isNotEmpty() },
    )
}
