/*
 * Event field that reports an ApplicationType by its string value, validated against a shared enum
 * rule named product rather than a local list.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.feed.ApplicationType

class ProductEventField(
    override val name: String,
) : PrimitiveEventField<ApplicationType>() {
    override val description: String?
        get() = null
    override val validationRule: List<String>
        get() = listOf("{enum#product}")
    override fun getValue(value: ApplicationType): FieldValue = FieldValue.of(value.value)
}
