/*
 * Groups three optional license fields for a statistics event; name and code are restricted to
 * values taken from Product entries, type to LicenseType constants.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.tools.model.licensing.LicenseType

class LicenseEventField : FieldListDescription() {

    var name: String? by field(
        EventFields.String(
            name = "name",
            allowedValues = Product.entries.map { it.displayName },
            description = "The name of a product (license)",
        )
    )

    /**
     * Codes are read from the same Product entries as names, in the same order.
     */
    var code: String? by field(
        EventFields.String(
            name = "code",
            allowedValues = Product.entries.map { it.code },
            description = "The code of a product",
        )
    )

    var type: LicenseType? by field(EventFields.Enum("type", LicenseType::class.java, "The type of a license"))
}
