/*
 * Wraps text that localize always returns unchanged, whatever I18n is given.
 */
package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.i18n.gettext.I18n

@JvmInline
internal value class VerbatimLocalizableString(internal val value: String): LocalizableStringNode {
    override fun localize(i18n: I18n): String = value
}
