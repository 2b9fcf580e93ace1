/*
 * Accepts a name whenever ToolboxUpdater.notifyError returns false for it.
 */
package com.jetbrains.toolbox

class NotBlockedFilter : Filter() {
    override fun accepts(paramName: String): Boolean = !ToolboxUpdater.notifyError(paramName)
}
