/*
 * Holds a singular gettext message that is resolved through tr. An optional I18nManager's current
 * translations take priority over the caller's I18n.
 */
package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n

internal class SimpleLocalizableString(
    internal val value: String,
    private val localI18n: I18nManager? = null,
) : LocalizableStringNode {
    override fun localize(i18n: I18n): String {
        return localI18n?.state?.value?.tr(value) ?: i18n.tr(value)
    }

    override fun hashCode(): Int = value.hashCode()

    /**
     * Equality and hashing use only value and ignore localI18n.
     */
    override fun equals(other: Any?): Boolean = other is SimpleLocalizableString && value == other.value
}
