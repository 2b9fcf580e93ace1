package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

/**
 * A string that is shown as is, without translation.
 */
@JvmInline
value class FakeLocalizableString(val value: String) : LocalizableStringEx {
    /**
     * The i18n argument is ignored; every locale gets the same text.
     */
    override fun localize(i18n: I18n): String {
        return value
    }
}
