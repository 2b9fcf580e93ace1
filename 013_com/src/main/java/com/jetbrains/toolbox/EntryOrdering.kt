/*
 * Sorts installed tools by their build-number text, compared character by character and ignoring
 * case, so "10" sorts before "9".
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.util.Comparator

class EntryOrdering(
    val client: Zga
) {
    val comparator: Comparator<InstalledTool>
        get() = Comparator { first, second ->
            getEntryName(first).compareTo(getEntryName(second), ignoreCase = true)
        }

    private fun getEntryName(tool: InstalledTool): String {
        return tool.getInfo().getBuildNumber()
    }

    companion object
}
