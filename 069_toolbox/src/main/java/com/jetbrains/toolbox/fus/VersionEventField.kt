/*
 * Event field reporting a BuildNumber by its string value, checked against a shared regexp rule
 * named version instead of an allowed list.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.BuildNumber

class VersionEventField(
    override val name: String,
) : PrimitiveEventField<BuildNumber>() {

    override val description: String?
        get() = null

    override val validationRule: List<String>
        get() = listOf("{regexp#version}")

    override fun getValue(value: BuildNumber): FieldValue = FieldValue.of(value.value)

}
