package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField

/**
 * Reports the source of an environment hint (the tool that suggested the environment) as given.
 * Values are checked against the shared rule named "environment_hint_source", not against a list
 * built here.
 */
class EnvironmentHintSourceEventField(override val name: String) : PrimitiveEventField<String>() {
    override fun getValue(value: String): FieldValue {
        return FieldValue.of(value)
    }

    override val description: String?
        get() = null

    override val validationRule: List<String>
        get() = listOf("{enum#environment_hint_source}")
}
