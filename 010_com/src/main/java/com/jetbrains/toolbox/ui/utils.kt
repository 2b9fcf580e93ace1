package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color as ComposeColor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.gateway.Color
import com.jetbrains.toolbox.versionNumber
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.trn

fun generateReportIssueUrl(): String {
    val toolboxVersion: String = Build.versionNumber

    val oses = listOf("Linux", "macOS", "Windows")
    val addOs = OS.kernelName

    // Spaces are URL-encoded as %20. If kernelName matches none of the three names, all three get
    // a remove term.
    val removeOsesArg = oses
        .filterNot { it == addOs }
        .joinToString("%20") { "remove%20OS%20$it" }

    return "https://reports.example/app-support?c=Affected%20versions%20$toolboxVersion&c=$removeOsesArg%20add%20OS%20$addOs"
}

@Composable
fun humanizedRelativeTime(timestamp: Instant): String {
    val i18n = LocalI18n.current
    val now = Clock.System.now()
    // A future timestamp gives a negative duration, which falls into the first branch, "a few
    // seconds ago".
    val duration = now - timestamp
    return when {
        duration < 1.minutes -> i18n.tr("a few seconds ago")
        // The count is passed twice: once to pick the plural form and once to fill {0}.
        duration < 1.hours -> duration.inWholeMinutes.let { i18n.trn("a minute ago", "{0,number,integer} minutes ago", it, it) }
        duration < 1.days -> duration.inWholeHours.let { i18n.trn("an hour ago", "{0,number,integer} hours ago", it, it) }
        duration < 7.days -> duration.inWholeDays.let { i18n.trn("a day ago", "{0,number,integer} days ago", it, it) }
        // Weeks and months are whole days divided by 7 and 30, so 29 days gives "4 weeks" and 364
        // days gives "12 months".
        duration < 30.days -> (duration.inWholeDays / 7).let { i18n.trn("a week ago", "{0,number,integer} weeks ago", it, it) }
        duration < 365.days -> (duration.inWholeDays / 30).let { i18n.trn("a month ago", "{0,number,integer} months ago", it, it) }
        else -> (duration.inWholeDays / 365).let { i18n.trn("a year ago", "{0,number,integer} years ago", it, it) }
    }
}

@Composable
fun isGatewayIntegrationEnabled(): Boolean {
    val settingsManager = LocalSettingsManager.current
    val settings by settingsManager.settings.collectAsState()
    return settings.internal.gateway
}

/**
 * Compose's Color(ULong) reads ARGB from the upper 32 bits, so "#336699" becomes 0xFF336699 shl
 * 32; the "FF" alpha is then replaced by opacity.
 */
fun Color.asComposeColor(): ComposeColor = ComposeColor(("FF" + hex.trimStart('#')).toULong(16) shl 32).copy(alpha = opacity)

/**
 * Adds a word break opportunity after every character in string.
 *
 * Use this for long non-breaking text such as URLs or hashes.
 */
fun String.breakable(): String = burgerize(this, '\u00AD', null)

/**
 * Adds a word break opportunity after each occurrence of [after].
 *
 * If [after] does not occur in the string, a word break opportunity is added after every character.
 *
 * Use this to allow longer text to break in a controlled way.
 */
fun String.breakable(after: Char): String = burgerize(this, '\u00AD', after)

/**
 * Joins characters with word joiners so the text does not break.
 *
 * If no arguments are provided the whole string is made non-breaking.
 *
 * The passed String's allow us to be more specific with what to make non-breaking
 */
fun String.nonBreakable(vararg nonBreakableGroups: String): String =
    if (nonBreakableGroups.isEmpty()) {
        burgerize(this, '\u2060', null)
    } else {
        // Groups are replaced in order and case-sensitively, so joiners from an earlier group can
        // stop a later, overlapping group from matching.
        nonBreakableGroups.fold(this) { buffer, it -> buffer.replace(it, it.nonBreakable(), ignoreCase = false) }
    }


// Inserts [with] after each character but the last, or only after occurrences of [after] when it is present.
private fun burgerize(input: String, with: Char, after: Char? = null): String {
    val mustMatch = after != null && input.contains(after)
    val buffer = StringBuilder()

    input.forEachIndexed { k, char ->
        buffer.append(char)
        // Nothing is added after the last character, and empty input returns an empty string.
        if (k == input.lastIndex) return@forEachIndexed
        if (!mustMatch || mustMatch && char == after) buffer.append(with)
    }

    return buffer.toString()
}
