/*
 * Formats kotlinx-datetime values as text for an I18n locale. Each trd overload looks up a numeric
 * pattern by the locale's language tag in one fixed table and builds a java.time formatter from
 * it. It then converts the value to its java.time counterpart and formats it.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import java.time.format.DateTimeFormatter
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toJavaLocalDateTime

/**
 * Keys are UILanguage serial names such as "es-ES" or "zh-CN", compared against
 * Locale.toLanguageTag(). A tag missing here gets the "yyyy-MM-dd" fallback.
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
  // The patterns hold only date fields, so the time part of the value never appears in the output.
  val dateFormat = localesToDateFormats.getOrDefault(locale.toLanguageTag(), "yyyy-MM-dd")
  val formatter = DateTimeFormatter.ofPattern(dateFormat)
    .withLocale(locale)
    .localizedBy(locale)
  return formatter.format(date.toJavaLocalDateTime())
}

fun I18n.trd(date: LocalDate): String {
  // Same lookup and fallback as the LocalDateTime overload. For example, tag "de" selects
  // "dd.MM.yy": two-digit day, month and year joined by dots.
  val dateFormat = localesToDateFormats.getOrDefault(locale.toLanguageTag(), "yyyy-MM-dd")
  val formatter = DateTimeFormatter.ofPattern(dateFormat)
    .withLocale(locale)
    .localizedBy(locale)
  val dateToFormat = date.toJavaLocalDate()
  return formatter.format(dateToFormat)
}
