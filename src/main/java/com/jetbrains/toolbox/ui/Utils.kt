/*
 * Text helpers for the UI: a prefilled issue-report address tagged with the current OS and build
 * version, a localized "time ago" phrase, soft-hyphen and word-joiner insertion that controls
 * where text may wrap, and a splitter that cuts text around case-insensitive matches. The
 * functions share no state; burgerize does the character insertion for both breakable extensions
 * and nonBreakable.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.versionNumber
import java.util.regex.Pattern
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.trn

/**
 * Every listed OS other than the current one becomes a percent-encoded remove clause and the
 * current one an add clause; on Linux osesToRemove is remove%20OS%20macOS%20remove%20OS%20Windows.
 * A kernelName outside the three listed strings leaves all three as remove clauses.
 */
fun generateReportIssueUrl(): String {
    val osesPossible = listOf("Linux", "macOS", "Windows")
    val osPresent = OS.kernelName

    val osesToRemove = osesPossible
        .filter { it != osPresent }
        .joinToString("%20") { "remove%20OS%20$it" }

    return "https://support.example/app-support?c=Affected%20versions%20${Build.versionNumber}&c=$osesToRemove%20add%20OS%20$osPresent"
}

@Composable
fun humanizedRelativeTime(timestamp: Instant): String {
    val i18n = LocalI18n.current

    val now = Clock.System.now()
    val durationBetween = now - timestamp
    return when {
        durationBetween < 1.minutes -> i18n.tr("a few seconds ago")

        durationBetween < 1.hours -> {
            val minutes = durationBetween.inWholeMinutes
            i18n.trn("a minute ago", "{0,number,integer} minutes ago", minutes, minutes)
        }

        durationBetween < 1.days -> {
            val hours = durationBetween.inWholeHours
            i18n.trn("an hour ago", "{0,number,integer} hours ago", hours, hours)
        }

        durationBetween < 7.days -> {
            val days = durationBetween.inWholeDays
            i18n.trn("a day ago", "{0,number,integer} days ago", days, days)
        }

        // Between 7 and 29 days the integer division yields 1 to 4 weeks.
        durationBetween < 30.days -> {
            val weeks = durationBetween.inWholeDays / 7
            i18n.trn("a week ago", "{0,number,integer} weeks ago", weeks, weeks)
        }

        durationBetween < 365.days -> {
            val months = durationBetween.inWholeDays / 30
            i18n.trn("a month ago", "{0,number,integer} months ago", months, months)
        }

        else -> {
            val years = durationBetween.inWholeDays / 365
            i18n.trn("a year ago", "{0,number,integer} years ago", years, years)
        }
    }
}

/**
 * Puts a soft hyphen (U+00AD) in every gap between characters, letting the renderer break the word
 * anywhere.
 */
fun String.breakable(): String = burgerize(this, breakable)

fun String.breakable(after: Char): String = burgerize(this, breakable, after)

/**
 * With no groups, puts a word joiner (U+2060) in every gap so the whole string stays unbroken;
 * otherwise each occurrence of each listed group is replaced by its word-joined form, group by
 * group in the order given.
 */
fun String.nonBreakable(vararg nonBreakableGroups: String): String {
    if (nonBreakableGroups.isEmpty()) return burgerize(this, '\u2060')

    var buffer = this
    nonBreakableGroups.forEach { group ->
        buffer = buffer.replace(group, group.nonBreakable())
    }
    return buffer
}

private fun burgerize(s: String, with: Char, after: Char? = null): String {
    // containsAfter is false both when after is null and when it does not occur, and either way
    // the condition below inserts after every character.
    val containsAfter = after != null && s.contains(after)
    return buildString {
        for (i in s.indices) {
            append(s[i])
            // Skipping the last index keeps the inserted character off the end, so "ab" becomes a,
            // with, b.
            if (i != s.lastIndex
                && (!containsAfter || s[i] == after)
            ) append(with)
        }
    }
}

private const val breakable: Char = '\u00ad'

fun splitTextIncludingSubstrings(text: String, searchSubstring: String): List<String> {
    // Empty text or an empty search returns a one-element list holding text unchanged.
    if (text.isEmpty() || searchSubstring.isEmpty()) {
        return listOf(text)
    }

    val resultingParts = ArrayList<String>()
    // Pattern.quote makes the search text literal, so characters such as '.' or '(' match
    // themselves; matching ignores case, but the slices keep the original casing.
    val evenToken = Regex(Pattern.quote(searchSubstring), RegexOption.IGNORE_CASE)

    var currentPosition = 0
    // Each match first adds the unmatched text before it, if any, then the match itself;
    // "FooBarfoo" searched for "foo" gives [Foo, Bar, foo].
    for (match in evenToken.findAll(text)) {
        if (match.range.first > currentPosition) {
            resultingParts.add(text.substring(currentPosition, match.range.first))
        }
        resultingParts.add(text.substring(match.range))
        currentPosition = match.range.last + 1
    }

    // Adds any tail after the last match, so joining the result always gives back text.
    if (currentPosition < text.length) {
        resultingParts.add(text.substring(currentPosition))
    }

    return resultingParts
}
