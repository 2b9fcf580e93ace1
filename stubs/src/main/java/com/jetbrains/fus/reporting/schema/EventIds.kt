// Stand-in for the usage-statistics library's event ids: one registered event of a group, with its
// fields (none, one to three, or a field list).
package com.jetbrains.fus.reporting.schema

abstract class BaseEventId(val group: EventLogGroup, val eventId: String, val description: String?) {
  override fun toString(): String = "${group.id}.$eventId"
}

class EventId internal constructor(group: EventLogGroup, eventId: String, description: String?) :
  BaseEventId(group, eventId, description)

class EventId1<in T1> internal constructor(
  group: EventLogGroup, eventId: String, description: String?,
  val field1: EventField<T1>,
) : BaseEventId(group, eventId, description) {
  fun data(value1: T1): Map<String, Any> = mapOf(field1.name to field1.getValue(value1).value)
}

class EventId2<in T1, in T2> internal constructor(
  group: EventLogGroup, eventId: String, description: String?,
  val field1: EventField<T1>, val field2: EventField<T2>,
) : BaseEventId(group, eventId, description) {
  fun data(value1: T1, value2: T2): Map<String, Any> = linkedMapOf(
    field1.name to field1.getValue(value1).value,
    field2.name to field2.getValue(value2).value,
  )
}

class EventId3<in T1, in T2, in T3> internal constructor(
  group: EventLogGroup, eventId: String, description: String?,
  val field1: EventField<T1>, val field2: EventField<T2>, val field3: EventField<T3>,
) : BaseEventId(group, eventId, description) {
  fun data(value1: T1, value2: T2, value3: T3): Map<String, Any> = linkedMapOf(
    field1.name to field1.getValue(value1).value,
    field2.name to field2.getValue(value2).value,
    field3.name to field3.getValue(value3).value,
  )
}

/** An event whose fields are a [FieldListDescription]; each logging fills a fresh one. */
class VarargEventId<out T : FieldListDescription> internal constructor(
  group: EventLogGroup, eventId: String, description: String?,
  private val fields: () -> T,
) : BaseEventId(group, eventId, description) {
  fun newFields(): T = fields()
}
