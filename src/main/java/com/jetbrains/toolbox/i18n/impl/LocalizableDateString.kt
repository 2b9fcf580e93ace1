package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import kotlinx.datetime.LocalDate

/**
 * A date, written in the form of the user's locale.
 */
internal data class LocalizableDateString(val date: LocalDate) : LocalizableStringNode {
    override fun localize(i18n: I18n): String = i18n.trd(date)
}
