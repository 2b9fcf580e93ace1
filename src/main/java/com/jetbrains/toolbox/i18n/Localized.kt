package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.impl.CompositeLocalizableString
import com.jetbrains.toolbox.i18n.impl.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.impl.FormattableNestedLocalizableString
import com.jetbrains.toolbox.i18n.impl.LocalizableDateString
import com.jetbrains.toolbox.i18n.impl.LocalizableStringNode
import com.jetbrains.toolbox.i18n.impl.LocalizableUrl
import com.jetbrains.toolbox.i18n.impl.PluralizedLocalizableString
import com.jetbrains.toolbox.i18n.impl.SimpleLocalizableString
import com.jetbrains.toolbox.i18n.impl.VerbatimLocalizableString
import kotlinx.datetime.LocalDate

/**
 * Create a [LocalizableString] instance with the [text] passed as is.
 */
fun trl(text: String): LocalizableString = SimpleLocalizableString(text)

/**
 * Create a [LocalizableString] instance with the interpolated [text] passed as is.
 */
fun trl(text: String, vararg args: Pair<String, String>): LocalizableString =
  FormattableLocalizableString(null, text, args = *args)

/**
 * Create a [LocalizableString] instance with the interpolated pluralized [text] passed as is.
 */
fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): LocalizableString =
  PluralizedLocalizableString(text, plural, n, args)

/**
 * Create a [LocalizableString] instance with the interpolated [text] passed as is.
 */
fun trlc(context: String, text: String, vararg args: Pair<String, String>): LocalizableString =
  FormattableLocalizableString(context, text, null, *args)

/**
 * Add [date] in a format specific to user's locale
 */
fun trld(date: LocalDate): LocalizableString = LocalizableDateString(date)

/**
 * Like trl, but each argument value is itself a LocalizableString rather than a plain String. No
 * translation context is given.
 */
fun trll(text: String, vararg args: Pair<String, LocalizableString>): LocalizableString =
  FormattableNestedLocalizableString(null, text, *args)

/**
 * Same as trll, with a translation context, mirroring trlc.
 */
fun trllc(context: String, text: String, vararg args: Pair<String, LocalizableString>): LocalizableString =
  FormattableNestedLocalizableString(context, text, *args)

/**
 * Wrap string that is explicitly not meant to be translated to User
 */
fun notr(text: String): LocalizableString = VerbatimLocalizableString(text)

/**
 * Put two [LocalizableString] instances together into a new [LocalizableString].
 *
 * Using this method is discouraged! Concatenating strings can work incorrectly with different languages.
 * When both parts are translated it is very likely the resulting translation will be wrong as translation
 * highly depends on grammatical rules specific to the language where each part relies on the context of
 * another - word order, number, case or case of surrounding words.
 *
 * Consider wrapping string in a single translation instead, or have one part to be a pure literal ([notr()]),
 * if applicable.
 */
@Suppress("DEPRECATION")
@Deprecated(message = "Concatenation on strings can work incorrectly in different languages. Consider putting the whole string")
operator fun LocalizableString.plus(other: LocalizableString): LocalizableString =
  CompositeLocalizableString(this, other)

/**
 * Translate this [LocalizableString] for the target [I18n.locale].
 */
fun LocalizableString.localize(i18n: I18n): String{
  // Only LocalizableStringNode implementations can be localized. Any other LocalizableString fails
  // this cast with ClassCastException. rawValue falls back to toString() for these instead.
  return (this as LocalizableStringNode).localize(i18n)
}

/**
 * Get the underlying raw value of the [LocalizableString] set during creation without mapping
 * to any locale-specific translation
 */
fun LocalizableString.rawValue(): String =
  when (this) {
    is LocalizableStringNode ->
      when (this) {
        is SimpleLocalizableString -> value
        is FormattableLocalizableString -> value
        is FormattableNestedLocalizableString -> value
        is PluralizedLocalizableString -> text
        is CompositeLocalizableString -> left.rawValue() + this.right.rawValue()
        is VerbatimLocalizableString -> value
        is LocalizableUrl -> url
        is LocalizableDateString -> date.toString()
      }
    else -> {
      // Implementations outside LocalizableStringNode have no stored raw value, so their
      // toString() is used. Among the node types, composites join both sides' raw values
      // recursively. Dates give their ISO form, e.g. "2024-03-05".
      toString()
    }
  }

/**
 * [rawValue], read as a property.
 */
val LocalizableString.rawValue: String
  get() = rawValue()
