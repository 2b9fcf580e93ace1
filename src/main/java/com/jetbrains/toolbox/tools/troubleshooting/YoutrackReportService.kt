package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.integration.UrlHandler

/**
 * Files a tool's problem on the issue tracker: opens the tracker's new-issue page in the browser, filled in.
 */
class YoutrackReportService(private val urlHandler: UrlHandler) {

    /**
     * The issue names the tool by [productCode] and links the uploaded diagnostic data at [attachmentUrl], when there is one.
     */
    fun reportIssue(productCode: String?, attachmentUrl: String?) {
        val summary = "Tool problem detected" + (productCode?.let { " ($it)" } ?: "")
        val description = attachmentUrl?.let { "Diagnostic data: $it" } ?: ""
        urlHandler.openUrl(generateReportIssueUrl(summary, description))
    }
}
