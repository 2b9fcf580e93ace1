// Stand-in for the usage-statistics library's logger: turns a logged event id and its values into a
// LogEvent and hands it to the program's writer (which records it in the local event log).
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.schema.BaseEventId
import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventId3
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.VarargEventId

/**
 * Every event carries [schemaVersion], [sessionId], the string form of [build] and [bucket]. An
 * event of a STATE group is marked as a state.
 */
class FeatureUsageLogger(
  val schemaVersion: Int,
  val sessionId: String,
  build: Any,
  val bucket: Int,
  private val writer: FeatureUsageLogWriter,
) {
  val build: String = build.toString()

  fun log(counter: EventId) = write(counter, emptyMap())

  fun <T1> log(counter: EventId1<T1>, value1: T1) = write(counter, counter.data(value1))

  fun <T1, T2> log(counter: EventId2<T1, T2>, value1: T1, value2: T2) = write(counter, counter.data(value1, value2))

  fun <T1, T2, T3> log(counter: EventId3<T1, T2, T3>, value1: T1, value2: T2, value3: T3) =
    write(counter, counter.data(value1, value2, value3))

  /** Fills a fresh field list of [counter] with [event] and records the fields that were set. */
  fun <T : FieldListDescription> logVararg(counter: VarargEventId<T>, event: T.() -> Unit) {
    val fields = counter.newFields()
    fields.event()
    write(counter, fields.toData())
  }

  /** Records that [group] was active in this session: its "baseline" event with no data. */
  fun logBaseline(group: EventLogGroup) = write(group, BASELINE_EVENT_ID, emptyMap())

  private fun write(eventId: BaseEventId, data: Map<String, Any>) = write(eventId.group, eventId.eventId, data)

  private fun write(group: EventLogGroup, eventId: String, data: Map<String, Any>) {
    writer.writeEvent(
      LogEvent(
        recorderVersion = schemaVersion.toString(),
        session = sessionId,
        build = build,
        bucket = bucket.toString(),
        time = System.currentTimeMillis(),
        group = LogEventGroup(group.id, group.version.toString()),
        event = LogEventAction(id = eventId, state = group.type == EventLogGroup.Type.STATE, data = data),
      )
    )
  }

  companion object {
    const val BASELINE_EVENT_ID = "baseline"
  }
}
