// Stand-in for the usage-statistics library's field value: one JSON-ready value of an event field.
package com.jetbrains.fus.reporting.schema

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A value as it is written into an event's data: a string, number, boolean, list or object. */
class FieldValue private constructor(val value: Any) {

  fun toJson(): JsonElement = toJson(value)

  override fun equals(other: Any?): Boolean = other is FieldValue && other.value == value
  override fun hashCode(): Int = value.hashCode()
  override fun toString(): String = value.toString()

  companion object {
    fun of(value: String): FieldValue = FieldValue(value)
    fun of(value: Int): FieldValue = FieldValue(value)
    fun of(value: Long): FieldValue = FieldValue(value)
    fun of(value: Float): FieldValue = FieldValue(value)
    fun of(value: Double): FieldValue = FieldValue(value)
    fun of(value: Boolean): FieldValue = FieldValue(value)
    fun of(value: List<String>): FieldValue = FieldValue(value.toList())
    fun of(value: Map<String, Any>): FieldValue = FieldValue(value.toMap())

    /** Turns a value of an event's data (string, number, boolean, list, map) into JSON. */
    fun toJson(value: Any?): JsonElement = when (value) {
      null -> JsonNull
      is JsonElement -> value
      is FieldValue -> value.toJson()
      is String -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value)
      is Boolean -> JsonPrimitive(value)
      is Enum<*> -> JsonPrimitive(value.name)
      is Iterable<*> -> JsonArray(value.map { toJson(it) })
      is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
      else -> JsonPrimitive(value.toString())
    }
  }
}
