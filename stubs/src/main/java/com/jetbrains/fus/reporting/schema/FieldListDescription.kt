// Stand-in for the usage-statistics library's field list: the named fields of one event, set through
// delegated properties (`var product by field(...)`) and written into the event's data.
package com.jetbrains.fus.reporting.schema

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class FieldListDescription {
  private val declared = ArrayList<EventField<*>>()
  private val values = LinkedHashMap<String, Pair<EventField<*>, Any>>()

  /** Every field this list declares, in declaration order. */
  val fields: List<EventField<*>>
    get() = declared

  /**
   * Declares [eventField] in this list. The property reads back what was set; null (the start
   * value) leaves the field out of the event's data.
   */
  protected fun <T> field(eventField: EventField<T>): ReadWriteProperty<FieldListDescription, T?> {
    declared += eventField
    return object : ReadWriteProperty<FieldListDescription, T?> {
      @Suppress("UNCHECKED_CAST")
      override fun getValue(thisRef: FieldListDescription, property: KProperty<*>): T? =
        values[eventField.name]?.second as T?

      override fun setValue(thisRef: FieldListDescription, property: KProperty<*>, value: T?) {
        if (value == null) values.remove(eventField.name) else values[eventField.name] = eventField to value
      }
    }
  }

  /** The fields that were set, by name, as written into an event's data. */
  fun toData(): Map<String, Any> = values.entries.associate { (name, entry) ->
    @Suppress("UNCHECKED_CAST")
    val field = entry.first as EventField<Any>
    name to field.getValue(entry.second).value
  }
}
