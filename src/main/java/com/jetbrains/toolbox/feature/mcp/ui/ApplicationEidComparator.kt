/*
 * Orders McpClientApplication values ascending by eid using compareValues, which puts a null
 * before any non-null value.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication

class ApplicationEidComparator : Comparator<McpClientApplication> {
  override fun compare(a: McpClientApplication, b: McpClientApplication): Int =
    compareValues(a.eid, b.eid)
}
