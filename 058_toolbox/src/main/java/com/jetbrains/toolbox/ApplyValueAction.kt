/*
 * Passes the selector's current value to a handler's repair method, as a one-argument callable.
 */
package com.jetbrains.toolbox

internal class ApplyValueAction(
    private val item: VersionSelector
) : (BaseInstallHandler) -> Unit {

    override fun invoke(handler: BaseInstallHandler) = writeValue(handler)

    fun writeValue(handler: BaseInstallHandler) {
        handler.onRepair(item.getCurrent())
    }
}
