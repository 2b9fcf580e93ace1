/*
 * Holds either the collected logs or the reason they could not be obtained.
 */
package com.jetbrains.toolbox.tools.troubleshooting

sealed interface ReportLogs {
    class Available(val logs: String) : ReportLogs
    class Unavailable(val reason: String) : ReportLogs
}
