// Stand-in for the usage-statistics library's event fields: a named field, its validation rule and
// how a value of it is written into an event's data.
package com.jetbrains.fus.reporting.schema

/**
 * One named field of an event. [validationRule] lists the rules a value must pass, in the forms
 * `{enum:a|b}`, `{enum#name}`, `{regexp:...}`, `{regexp#name}` (a name refers to a shared rule).
 */
abstract class EventField<in T> {
  abstract val name: String
  abstract val description: String?
  abstract val validationRule: List<String>
  abstract fun getValue(value: T): FieldValue
}

/** A field whose value is written as one string, number, boolean or list. */
abstract class PrimitiveEventField<in T> : EventField<T>()

/** A string field checked against allowed values or a regular expression. */
abstract class StringEventField : PrimitiveEventField<String>() {
  override fun getValue(value: String): FieldValue = FieldValue.of(value)

  class ValidatedByAllowedValues(
    override val name: String,
    override val description: String?,
    val allowedValues: List<String>,
  ) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf(enumRule(allowedValues))
  }

  class ValidatedByEnum(
    override val name: String,
    val enumRef: String,
    override val description: String? = null,
  ) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf("{enum#$enumRef}")
  }

  class ValidatedByRegexp(
    override val name: String,
    val regexpRef: String,
    override val description: String? = null,
  ) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf("{regexp#$regexpRef}")
  }

  class ValidatedByInlineRegexp(
    override val name: String,
    val regexp: String,
    override val description: String? = null,
  ) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf("{regexp:$regexp}")
  }

  internal companion object {
    fun enumRule(values: Iterable<String>): String = values.joinToString("|", prefix = "{enum:", postfix = "}")
  }
}

/** A field whose value is a nested field list, built by [buildValue]. */
class ObjectEventField<T : FieldListDescription>(
  override val name: String,
  private val factory: () -> T,
  override val description: String? = null,
) : EventField<T>() {
  override val validationRule: List<String>
    get() = factory().fields.flatMap { field -> field.validationRule.map { "${field.name}:$it" } }

  override fun getValue(value: T): FieldValue = FieldValue.of(value.toData())

  /** A fresh nested value, filled in by [builder]. */
  fun buildValue(builder: T.() -> Unit): T = factory().apply(builder)
}
