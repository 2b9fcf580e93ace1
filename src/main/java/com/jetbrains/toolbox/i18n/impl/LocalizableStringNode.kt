package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * The program's own [LocalizableString]s. Sealed, so rawValue's when covers every kind.
 */
sealed interface LocalizableStringNode : LocalizableString {
    /**
     * The text in the language of [i18n].
     */
    fun localize(i18n: I18n): String
}
