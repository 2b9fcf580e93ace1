/*
 * Event field that reports a BuildNumber as its underlying value string, with no description, and
 * checks it against the {regexp#version} rule.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.platform.build.number.BuildNumber

class VersionEventField(override val name: String) : PrimitiveEventField<BuildNumber>() {
    override fun getValue(value: BuildNumber): FieldValue {
        return FieldValue.of(value.value)
    }

    override val description: String?
        get() = null

    override val validationRule: List<String>
        get() = listOf("{regexp#version}")
}
