/*
 * Orders MCP client applications by the natural order of their eid, using compareValues, which
 * sorts null first.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication

private class ApplicationsByEidComparator : Comparator<McpClientApplication> {
    override fun compare(
        a: McpClientApplication,
        b: McpClientApplication
    ) = compareValues(a.eid, b.eid)
}
