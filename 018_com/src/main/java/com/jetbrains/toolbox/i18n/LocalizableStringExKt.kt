/*
 * Factory functions wrap source text in the LocalizableStringEx kinds. Helpers render any
 * LocalizableString or read back its untranslated text.
 */
@file:JvmName("LocalizableStringExKt")

package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString

import name.kropp.kotlinx.gettext.I18n

/**
 * Casts to LocalizableStringEx, so a LocalizableString from outside this sealed hierarchy throws
 * ClassCastException.
 */
fun LocalizableString.localize(i18n: I18n): String {
    return (this as LocalizableStringEx).localize(i18n)
}

fun trl(text: String): LocalizableStringEx {
    return LocalizableStringImpl(text)
}

/**
 * Passes a null context, so localization goes through tr rather than trc.
 */
fun trl(text: String, vararg args: Pair<String, String>): LocalizableStringEx {
    return FormattableLocalizableString(null, text, args = *args)
}

fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): LocalizableStringEx {
    return PlurableLocalizableString(text, plural, n, args)
}

fun trll(text: String, vararg args: Pair<String, LocalizableString>): LocalizableStringEx {
    return FormattableNestedLocalizableString(text, args = *args)
}

fun notr(text: String): LocalizableStringEx {
    return FakeLocalizableString(text)
}

/**
 * Gives the source text before translation or substitution. For plural strings this is only the
 * singular text, and for any other kind it is toString().
 */
val LocalizableString.rawValue: String
    get() {
        return when (this) {
            is PlurableLocalizableString -> this.text
            is LocalizableStringImpl -> this.value
            is FakeLocalizableString -> this.value
            is FormattableLocalizableString -> this.value
            is FormattableNestedLocalizableString -> this.value
            else -> this.toString()
        }
    }
