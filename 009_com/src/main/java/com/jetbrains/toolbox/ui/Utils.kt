/*
 * Small UI helpers: a prefilled issue-report URL for the running OS and build, localized
 * relative-time text for a timestamp, and string transforms that put invisible characters between
 * letters to allow or forbid line breaks.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.getVersionNumber
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.trn

fun generateReportIssueUrl(): String {
  val oses = listOf("Linux", "macOS", "Windows")
  val addOs = com.jetbrains.toolbox.OS.getKernelName()
  // For kernel name Linux this gives remove%20OS%20macOS%20remove%20OS%20Windows; a name not in
  // the list removes all three.
  val removeOsesArg = oses.filter { it != addOs }.joinToString("%20") { "remove%20OS%20$it" }
  return "https://issues.example/app-support?c=Affected%20versions%20${com.jetbrains.toolbox.Build.getVersionNumber()}&c=${removeOsesArg}%20add%20OS%20$addOs"
}

@Composable
fun humanizedRelativeTime(timestamp: Instant): String {
  val i18n = LocalI18n.current
  val now = Clock.System.now()
  val duration = now - timestamp
  // First matching bucket wins and counts are truncated: 10 days gives 1 week, 45 days gives 1
  // month.
  return when {
    duration < 1.minutes -> i18n.tr("a few seconds ago")
    duration < 1.hours -> i18n.trn("a minute ago", "{0,number,integer} minutes ago", duration.inWholeMinutes, duration.inWholeMinutes)
    duration < 1.days -> i18n.trn("an hour ago", "{0,number,integer} hours ago", duration.inWholeHours, duration.inWholeHours)
    duration < 7.days -> i18n.trn("a day ago", "{0,number,integer} days ago", duration.inWholeDays, duration.inWholeDays)
    duration < 30.days -> i18n.trn("a week ago", "{0,number,integer} weeks ago", duration.inWholeDays / 7, duration.inWholeDays / 7)
    duration < 365.days -> i18n.trn("a month ago", "{0,number,integer} months ago", duration.inWholeDays / 30, duration.inWholeDays / 30)
    else -> i18n.trn("a year ago", "{0,number,integer} years ago", duration.inWholeDays / 365, duration.inWholeDays / 365)
  }
}

private fun String.burgerize(with: Char): String {
  // Appends the separator after every character except the last, so "ab" becomes a, separator, b;
  // an empty string stays empty.
  return foldIndexed(StringBuilder()) { index, acc, c -> if (index == lastIndex) acc.append(c) else acc.append(c).append(with) }.toString()
}

/**
 * Soft hyphens let a line break between any two characters.
 */
fun String.breakable() = this.burgerize('\u00AD')
fun String.nonBreakable(vararg nonBreakableGroups: String): String {
  return if (nonBreakableGroups.isEmpty())
    // With no groups every character is joined by U+2060; otherwise only occurrences of the given
    // groups are joined.
    burgerize(with = Char(0x2060))
  else
    nonBreakableGroups.fold(this) { buffer, it -> buffer.replace(it, it.nonBreakable()) }
}
