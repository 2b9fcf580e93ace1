// Stand-in for the usage-statistics library's event group: an id, a version, a type (counter or
// state) and the events registered in it.
package com.jetbrains.fus.reporting.schema

/**
 * Events are registered with `registerEvent(eventId, fields..., description)`. Callers written
 * against the older names `registerEvent(id = ..., eventDescription = ...)` reach the overloads at
 * the end of the class, which do the same.
 */
class EventLogGroup(
  val id: String,
  val version: Int,
  val type: Type = Type.COUNTER,
  val description: String? = null,
) {
  enum class Type { COUNTER, STATE }

  private val registered = ArrayList<BaseEventId>()

  private fun <E : BaseEventId> add(event: E): E {
    synchronized(registered) {
      require(registered.none { it.eventId == event.eventId }) { "Event '${event.eventId}' is already registered in group '$id'" }
      registered += event
    }
    return event
  }

  fun registerEvent(eventId: String, description: String? = null): EventId =
    add(EventId(this, eventId, description))

  fun <T1> registerEvent(eventId: String, field1: EventField<T1>, description: String? = null): EventId1<T1> =
    add(EventId1(this, eventId, description, field1))

  fun <T1, T2> registerEvent(
    eventId: String, field1: EventField<T1>, field2: EventField<T2>, description: String? = null,
  ): EventId2<T1, T2> = add(EventId2(this, eventId, description, field1, field2))

  fun <T1, T2, T3> registerEvent(
    eventId: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>, description: String? = null,
  ): EventId3<T1, T2, T3> = add(EventId3(this, eventId, description, field1, field2, field3))

  fun <T : FieldListDescription> registerEvent(eventId: String, fields: () -> T, description: String? = null): VarargEventId<T> =
    add(VarargEventId(this, eventId, description, fields))

  // The older parameter names: `id` and `eventDescription`.

  fun registerEvent(id: String): EventId = registerEvent(id, description = null)

  @JvmName("registerEventDescribed")
  fun registerEvent(id: String, eventDescription: String): EventId = registerEvent(id, description = eventDescription)

  fun <T1> registerEvent(id: String, field1: EventField<T1>): EventId1<T1> = registerEvent(id, field1, description = null)

  @JvmName("registerEventDescribed")
  fun <T1> registerEvent(id: String, field1: EventField<T1>, eventDescription: String): EventId1<T1> =
    registerEvent(id, field1, description = eventDescription)

  fun <T1, T2> registerEvent(id: String, field1: EventField<T1>, field2: EventField<T2>): EventId2<T1, T2> =
    registerEvent(id, field1, field2, description = null)

  @JvmName("registerEventDescribed")
  fun <T1, T2> registerEvent(id: String, field1: EventField<T1>, field2: EventField<T2>, eventDescription: String): EventId2<T1, T2> =
    registerEvent(id, field1, field2, description = eventDescription)

  fun <T1, T2, T3> registerEvent(id: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>): EventId3<T1, T2, T3> =
    registerEvent(id, field1, field2, field3, description = null)

  @JvmName("registerEventDescribed")
  fun <T1, T2, T3> registerEvent(
    id: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>, eventDescription: String,
  ): EventId3<T1, T2, T3> = registerEvent(id, field1, field2, field3, description = eventDescription)

  fun <T : FieldListDescription> registerEvent(id: String, fields: () -> T): VarargEventId<T> =
    registerEvent(id, fields, description = null)

  @JvmName("registerEventDescribed")
  fun <T : FieldListDescription> registerEvent(id: String, fields: () -> T, eventDescription: String): VarargEventId<T> =
    registerEvent(id, fields, description = eventDescription)

  override fun toString(): String = "EventLogGroup($id, v$version, $type)"
}
