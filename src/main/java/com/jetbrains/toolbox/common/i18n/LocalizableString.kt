package com.jetbrains.toolbox.common.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr as verbatim
import com.jetbrains.toolbox.i18n.trl as translatable

/**
 * A text shown to the user, translated when it is shown. This older form carries its translation
 * as a member; the texts themselves are the program's LocalizableStrings
 * (com.jetbrains.toolbox.i18n), so they format and translate alike.
 */
interface LocalizableString {
  fun localize(i18n: I18n): String
}

/**
 * Equal when the texts they carry are equal.
 */
private data class LocalizableText(
  private val text: com.jetbrains.toolbox.api.localization.LocalizableString,
) : LocalizableString {
  override fun localize(i18n: I18n): String = text.localize(i18n)
}

/**
 * A text to translate.
 */
fun trl(text: String): LocalizableString = LocalizableText(translatable(text))

/**
 * A text to translate, with `{{name}}` placeholders filled from [args] after translation.
 */
fun trl(text: String, vararg args: Pair<String, String>): LocalizableString = LocalizableText(translatable(text, *args))

/**
 * A text shown as it is, never translated.
 */
fun notr(text: String): LocalizableString = LocalizableText(verbatim(text))
