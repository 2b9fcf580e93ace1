/*
 * Event field reporting a SubscriptionId by its string value; its validation rule comes from an
 * allowed-values validator over every registered subscription id.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.fus.reporting.schema.StringEventField
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

class SubscriptionEventField(
    override val name: String,
) : PrimitiveEventField<SubscriptionId>() {

    override val description: String?
        get() = null

    /**
     * Built at construction from a copy of the registry ids; description is null here.
     */
    private val validator = StringEventField.ValidatedByAllowedValues(
        name,
        description,
        SubscriptionId.registry.All.map { it.value },
    )

    override fun getValue(value: SubscriptionId): FieldValue = FieldValue.of(value.value)

    override val validationRule: List<String>
        get() {
            return validator.validationRule
        }
}
