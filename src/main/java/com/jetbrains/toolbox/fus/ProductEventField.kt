/*
 * Event field that reports a ToolId by its raw value string and points validation at a named
 * product enum rule.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.platform.tools.ToolId

class ProductEventField(override val name: String) : PrimitiveEventField<ToolId>() {
    override fun getValue(value: ToolId): FieldValue {
        return FieldValue.of(value.value)
    }

    override val description: String?
        get() = null

    /**
     * The rule is referenced by name rather than listed here; the description is always null.
     */
    override val validationRule: List<String>
        get() = listOf("{enum#product}")
}
