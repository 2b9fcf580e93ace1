/*
 * Formats the date part of a LocalDateTime using a pattern picked by the I18n locale's language
 * tag. Tags without a table entry fall back to "yyyy-MM-dd".
 */
package com.jetbrains.toolbox.i18n

import java.time.format.DateTimeFormatter

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime

import name.kropp.kotlinx.gettext.I18n

/**
 * Keys are UILanguage.toString() values, so a language matches only when that string equals
 * locale.toLanguageTag() exactly. Patterns hold only date fields, so the time of day is never
 * printed.
 */
private val localesToDateFormats = mapOf(
    UILanguage.BE.toString() to "dd.MM.yy",
    UILanguage.BG.toString() to "d.MM.yy",
    UILanguage.CS.toString() to "d. M. yyyy",
    UILanguage.DE.toString() to "dd.MM.yy",
    UILanguage.EN.toString() to "yyyy-MM-dd",
    UILanguage.ES_ES.toString() to "d/M/yy",
    UILanguage.FR.toString() to "dd/MM/yy",
    UILanguage.HU.toString() to "yyyy. MM. dd.",
    UILanguage.IT.toString() to "dd/MM/yy",
    UILanguage.JA.toString() to "y/MM/dd",
    UILanguage.KO.toString() to "yy. M. d.",
    UILanguage.NL.toString() to "d-M-yy",
    UILanguage.PL.toString() to "yyyy-MM-dd",
    UILanguage.PT_BR.toString() to "dd/MM/yy",
    UILanguage.RU.toString() to "dd.MM.yy",
    UILanguage.UKR.toString() to "dd.MM.yy",
    UILanguage.ZH_CN.toString() to "y/M/d",
    UILanguage.ZH_TW.toString() to "y/M/d",
)

fun I18n.trd(date: LocalDateTime): String {
    val currentLanguage = this.locale.toLanguageTag()

    // A tag with no entry uses the same pattern as EN. For example, "d/M/yy" for ES_ES prints day
    // and month without leading zeros.
    val datePattern = localesToDateFormats.getOrDefault(currentLanguage, "yyyy-MM-dd")

    val formatter = DateTimeFormatter.ofPattern(datePattern)

    // Besides withLocale, localizedBy also applies the locale's own formatting conventions, such
    // as its decimal style, to the pattern.
    return formatter.withLocale(locale).localizedBy(locale).format(date.toJavaLocalDateTime())
}
