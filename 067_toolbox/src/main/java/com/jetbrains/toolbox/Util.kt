/*
 * Builds support and issue-report URLs whose query strings carry the current build's version, and
 * provides a case-insensitive substring filter.
 */
package com.jetbrains.toolbox

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * An empty filter matches every value; valueMatches("Guide", "IDE") is true because case is
 * ignored.
 */
fun valueMatches(value: String, filter: String) = filter.isEmpty() || value.contains(filter, ignoreCase = true)

fun generateReportIssueUrl(providerName: String? = null): String {
    // The provider parameter and its leading & are added only when a name is given.
    val providerSuffix = if (providerName != null) "&${setProvider(providerName)}" else ""
    return "https://jb.gg/toolbox-app-support?${setAffectedVersions()}$providerSuffix"
}

fun generateReportIssueUrl(summary: String, description: String, project: String = "TBX"): String {
    return "https://youtrack.jetbrains.com/newIssue?project=${project.encodeParameter()}&type=Bug&${setAffectedVersions()}&summary=${summary.encodeParameter()}&description=${description.encodeParameter()}"
}

/**
 * The version text is inserted without encoding, after a prefix that is already percent-encoded.
 */
private fun setAffectedVersions(): String = "c=Affected%20versions%20${getVersionNumber(Build.buildNumber)}"

private fun setProvider(providerName: String): String {
    return "c=Provider%20${URLEncoder.encode(providerName, StandardCharsets.UTF_8)}"
}

private fun String.encodeParameter(): String = URLEncoder.encode(this, "UTF-8")
