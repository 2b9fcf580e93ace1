// Stand-in for the usage-statistics library's field factory (EventFields.Int, .String, .Enum, ...).
package com.jetbrains.fus.reporting.schema

object EventFields {

  private class Simple<T>(
    override val name: String,
    override val description: String?,
    private val rule: String,
    private val toValue: (T) -> FieldValue,
  ) : PrimitiveEventField<T>() {
    override val validationRule: List<String> get() = listOf(rule)
    override fun getValue(value: T): FieldValue = toValue(value)
  }

  fun Boolean(name: String, description: String? = null): PrimitiveEventField<Boolean> =
    Simple(name, description, "{enum#boolean}") { FieldValue.of(it) }

  fun Int(name: String, description: String? = null): PrimitiveEventField<Int> =
    Simple(name, description, "{regexp#integer}") { FieldValue.of(it) }

  fun Long(name: String, description: String? = null): PrimitiveEventField<Long> =
    Simple(name, description, "{regexp#integer}") { FieldValue.of(it) }

  fun Float(name: String, description: String? = null): PrimitiveEventField<Float> =
    Simple(name, description, "{regexp#float}") { FieldValue.of(it) }

  fun Double(name: String, description: String? = null): PrimitiveEventField<Double> =
    Simple(name, description, "{regexp#float}") { FieldValue.of(it) }

  fun String(name: String, allowedValues: List<String>, description: String? = null): StringEventField =
    StringEventField.ValidatedByAllowedValues(name, description, allowedValues)

  fun StringList(name: String, allowedValues: List<String>, description: String? = null): PrimitiveEventField<List<String>> =
    Simple(name, description, StringEventField.enumRule(allowedValues)) { FieldValue.of(it) }

  fun StringValidatedByEnum(name: String, enumRef: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByEnum(name, enumRef, description)

  fun StringValidatedByRegexp(name: String, regexpRef: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByRegexp(name, regexpRef, description)

  fun StringValidatedByInlineRegexp(name: String, regexp: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByInlineRegexp(name, regexp, description)

  /** An id that the caller has already anonymized (hashed); checked as a hash. */
  fun AnonymizedId(name: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByRegexp(name, "hash", description)

  /**
   * A field for the constants of [enumClass]; a value is written as [transform] gives it, by default
   * its `toString()`, and the rule lists every constant's written form.
   */
  fun <T : Enum<*>> Enum(
    name: String,
    enumClass: Class<T>,
    description: String? = null,
    transform: (T) -> String = { it.toString() },
  ): PrimitiveEventField<T> =
    Simple(name, description, StringEventField.enumRule(enumClass.enumConstants.map(transform))) { FieldValue.of(transform(it)) }

  /** [Enum] for the enum class named by the type argument. */
  inline fun <reified T : Enum<*>> Enum(name: String, description: String? = null): PrimitiveEventField<T> =
    Enum(name, T::class.java, description)

  fun <T : FieldListDescription> Object(name: String, factory: () -> T, description: String? = null): ObjectEventField<T> =
    ObjectEventField(name, factory, description)
}
