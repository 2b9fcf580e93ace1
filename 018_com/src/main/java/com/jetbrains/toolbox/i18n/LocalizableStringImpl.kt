/*
 * Translatable source text, rendered with the current I18n of its own I18nManager when one is set,
 * and otherwise with the I18n passed in.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

class LocalizableStringImpl(internal val value: String, private val localI18n: I18nManager? = null) :
    LocalizableStringEx {
    override fun localize(i18n: I18n): String {
        return localI18n?.state?.value?.tr(value) ?: i18n.tr(value)
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    /**
     * Equality and hash use only the text, so two instances with different localI18n values
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is LocalizableStringImpl && value == other.value
    }
}
