/*
 * Helpers for case-insensitive filtering and for building support and issue-report URLs whose
 * query carries the app version.
 */
package com.jetbrains.toolbox

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * An empty filter matches every value. Otherwise this is a case-insensitive substring test, so the
 * filter "idea" matches "IntelliJ IDEA".
 */
fun valueMatches(value: String, filter: String): Boolean {
    return filter.isEmpty() || value.contains(filter, ignoreCase = true)
}


fun generateReportIssueUrl(providerName: String? = null): String {
    // The ampersand is added only when a provider is given, so a null name leaves just the version
    // parameter.
    val setProvider = providerName?.let { "&${setProvider(it)}" } ?: ""
    return "https://jb.gg/toolbox-app-support?${setAffectedVersions()}$setProvider"
}

fun generateReportIssueUrl(summary: String, description: String): String {
    return buildString {
        append("https://youtrack.jetbrains.com/newIssue?project=TBX&type=Bug")
        append("&${setAffectedVersions()}")
        append("&summary=${summary.encodeParameter()}")
        append("&description=${description.encodeParameter()}")
    }
}

/**
 * Spaces in the fixed text are pre-escaped as %20, while the version number is inserted without
 * encoding.
 */
private fun setAffectedVersions(): String = "c=Affected%20versions%20${Build.versionNumber}"
private fun setProvider(providerName: String): String = "c=Provider%20${URLEncoder.encode(providerName, StandardCharsets.UTF_8)}"
/**
 * URLEncoder turns spaces into '+' and escapes '&' and '=', so the summary and description cannot
 * split the query.
 */
private fun String.encodeParameter(): String = URLEncoder.encode(this, "UTF-8")
