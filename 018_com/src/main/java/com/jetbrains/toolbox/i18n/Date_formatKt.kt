/*
 * Formats a kotlinx LocalDateTime as a short date for the current locale of the I18n. The pattern
 * is looked up by language tag, built with DateTimeFormatter, bound to that same locale, and
 * applied to the Java form of the date.
 */
@file:JvmName("Date_formatKt")

package com.jetbrains.toolbox.i18n

import java.time.format.DateTimeFormatter

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime

import name.kropp.kotlinx.gettext.I18n

/**
 * Keys are UILanguage values turned into strings and are matched against Locale.toLanguageTag(),
 * so a locale whose tag has no entry gets the fallback pattern. The patterns hold only the day,
 * month and year. For day 5 and month 3, "d.MM.yy" prints 5.03 followed by the two-digit year.
 */
private val localesToDateFormats: Map<String, String> = mapOf(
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
    val currentLocale = locale
    // The fallback yyyy-MM-dd is the same pattern as the EN and PL entries.
    return DateTimeFormatter.ofPattern(localesToDateFormats.getOrDefault(currentLocale.toLanguageTag(), "yyyy-MM-dd"))
        .withLocale(currentLocale)
        .localizedBy(currentLocale)
        .format(date.toJavaLocalDateTime())
}
