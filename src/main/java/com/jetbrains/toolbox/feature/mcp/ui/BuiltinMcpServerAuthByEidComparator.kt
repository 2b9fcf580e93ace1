/*
 * Orders builtin MCP server auth entries by the natural order of their eid through compareValues,
 * with null first.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth

private class BuiltinMcpServerAuthByEidComparator : Comparator<BuiltinMcpServerAuth> {
    override fun compare(
        a: BuiltinMcpServerAuth,
        b: BuiltinMcpServerAuth
    ) = compareValues(a.eid, b.eid)
}
