/*
 * Adapts a callback that takes Unit into a reload of the given UpdateManager.
 */
package com.jetbrains.toolbox

internal class ReloadAction(private val outer: UpdateManager) : (Unit) -> Unit {

    override fun invoke(x: Unit) {
        UpdateManager.reload(outer)
    }
}
