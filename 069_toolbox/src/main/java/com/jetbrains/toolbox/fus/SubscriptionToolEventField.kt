/*
 * Event field that reports an ApplicationType's string value and borrows its validation rule from
 * an allowed-values validator built over the tool registry.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.fus.reporting.schema.StringEventField
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

class SubscriptionToolEventField(
    override val name: String,
) : PrimitiveEventField<ApplicationType>() {

    override val description: String?
        get() = null

    /**
     * Created at construction; map copies the registry values into a new list, and description is
     * null here.
     */
    private val validator = StringEventField.ValidatedByAllowedValues(
        name,
        description,
        ToolEntry.registry.all.map { it.value },
    )

    override fun getValue(value: ApplicationType): FieldValue = FieldValue.of(value.value)

    override val validationRule: List<String>
        get() {
            return validator.validationRule
        }
}
