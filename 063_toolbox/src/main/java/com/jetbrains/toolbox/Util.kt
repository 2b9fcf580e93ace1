/*
 * Helpers for case-insensitive filtering and for building issue-report addresses. Both report
 * builders add a parameter carrying the current build's version number, and caller-supplied text
 * is URL-encoded as UTF-8.
 */
package com.jetbrains.toolbox

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * An empty filter matches everything. Otherwise it is a case-insensitive substring test, so
 * ("Gateway", "WAY") matches.
 */
fun valueMatches(value: String, filter: String) = filter.isEmpty() || value.contains(filter, true)

fun generateReportIssueUrl(providerName: String? = null) : String {
    // The provider parameter and its '&' are appended only when a name is given.
    val providerSuffix = if (providerName != null) "&" + setProvider(providerName) else ""
    return "https://jb.gg/toolbox-app-support?" + setAffectedVersions() + providerSuffix
}

fun generateReportIssueUrl(summary: String, description: String) : String {
    return "https://youtrack.jetbrains.com/newIssue?project=TBX&type=Bug&${setAffectedVersions()}&summary=${summary.encodeParameter()}&description=${description.encodeParameter()}"
}

private fun setAffectedVersions() = "c=Affected%20versions%20${Build.BuildNumber.getVersionNumber()}"
private fun setProvider(providerName: String): String = "c=Provider%20${URLEncoder.encode(providerName, StandardCharsets.UTF_8)}"
/**
 * Form encoding turns spaces into '+' rather than "%20".
 */
private fun String.encodeParameter() = URLEncoder.encode(this, "UTF-8")
