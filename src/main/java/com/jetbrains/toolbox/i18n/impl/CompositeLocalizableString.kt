package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize

/**
 * Two strings shown one after the other, each translated on its own.
 */
internal data class CompositeLocalizableString(
    val left: LocalizableString,
    val right: LocalizableString,
) : LocalizableStringNode {
    override fun localize(i18n: I18n): String = left.localize(i18n) + right.localize(i18n)
}
