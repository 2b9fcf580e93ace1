/*
 * Formats a date for the UI with a short pattern chosen by UI language. trd looks up the I18n
 * locale's language tag in localesToDateFormats, falls back to yyyy-MM-dd, and formats the kotlinx
 * LocalDateTime after converting it to java.time.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.UILanguage
import java.time.format.DateTimeFormatter
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime
import name.kropp.kotlinx.gettext.I18n

/**
 * Keys are UILanguage.toString() values and must equal Locale.toLanguageTag() output exactly; any
 * other tag gets the fallback pattern.
 */
private val localesToDateFormats =
  mapOf(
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
    UILanguage.PL.toString() to "yyyy-MM-dd",
    UILanguage.PT_BR.toString() to "dd/MM/yy",
    UILanguage.RU.toString() to "dd.MM.yy",
    UILanguage.ZH_CN.toString() to "y/M/d",
    UILanguage.ZH_TW.toString() to "y/M/d",
  )

fun I18n.trd(date: LocalDateTime): String {
  val dateFormat = localesToDateFormats.getOrDefault(this.locale.toLanguageTag(), "yyyy-MM-dd")
  // Both withLocale and localizedBy take the I18n locale; localizedBy can also apply the locale's
  // chronology and digit style if its tag carries such extensions.
  return DateTimeFormatter.ofPattern(dateFormat)
    .withLocale(this.locale)
    .localizedBy(this.locale)
    .format(date.toJavaLocalDateTime())
}
