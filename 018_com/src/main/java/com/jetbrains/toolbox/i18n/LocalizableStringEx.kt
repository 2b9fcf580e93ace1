/*
 * Sealed interface that lets package-local LocalizableString kinds render through an I18n.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString

import name.kropp.kotlinx.gettext.I18n

sealed interface LocalizableStringEx : LocalizableString {
    fun localize(i18n: I18n): String
}
