/*
 * Event field that reports a ToolId by its raw value, like ProductEventField, but validates
 * against an explicit list of allowed values built from the tool registry.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.fus.reporting.schema.StringEventField
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

class SubscriptionToolEventField(override val name: String) : PrimitiveEventField<ToolId>() {

    override val description: String?
        get() = null

    override fun getValue(value: ToolId): FieldValue {
        return FieldValue.of(value.value)
    }

    // Allowed values are the ids of all tools known to the registry
    private val validator: StringEventField.ValidatedByAllowedValues =
        StringEventField.ValidatedByAllowedValues(name, description, ToolEntry.registry.All.map { it.value })

    /**
     * Delegates to the validator, whose list is mapped once when the field is constructed. Tools
     * added to the registry afterwards are therefore not in this rule, and the validator receives
     * the null description.
     */
    override val validationRule: List<String>
        get() = validator.validationRule
}
