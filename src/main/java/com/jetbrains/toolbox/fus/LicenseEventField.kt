/*
 * Declares the license event's field list: name and code are string fields given the display names
 * and codes of every Product entry as their value lists, and type is an enum field over
 * LicenseType.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.tools.model.licensing.LicenseType

class LicenseEventField : FieldListDescription() {
  /**
   * Where products share a display name, that name appears more than once in this value list.
   */
  var name by field(
    EventFields.String(
      "name",
      Product.entries.map { it.displayName },
      "The name of a product (license)"
    )
  )
  var code by field(
    EventFields.String(
      "code",
      Product.entries.map { it.code },
      "The code of a product"
    )
  )
  var type by field(
    EventFields.Enum(
      "type",
      LicenseType::class.java,
      "The type of a license"
    )
  )
}
