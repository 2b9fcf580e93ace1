/*
 * Turns a field's validation outcome into a translated error message, or null when the value is
 * valid.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Min and max bounds are passed as strings under the placeholder names used in the message text.
 */
internal fun ValidationResult.toErrorMessage(i18n: I18n): String? = when (this) {
    is ValidationResult.MissingRequiredValue -> i18n.tr("Field is required")
    is ValidationResult.LessThanMin -> i18n.tr("Min value for field is {{min}}", "min" to min.toString())
    is ValidationResult.MoreThanMax -> i18n.tr("Max value for field is {{max}}", "max" to max.toString())
    is ValidationResult.Valid -> null
}
