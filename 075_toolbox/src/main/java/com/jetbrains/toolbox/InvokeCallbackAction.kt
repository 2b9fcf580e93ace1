/*
 * Adapter that ignores its Unit argument and runs the stored callback.
 */
package com.jetbrains.toolbox

private class InvokeCallbackAction(
    private val localToolManager: LocalToolManager,
    private val callback: () -> Unit
) : (Unit) -> Unit {

    override fun invoke(unit: Unit) {
        callback()
    }
}
