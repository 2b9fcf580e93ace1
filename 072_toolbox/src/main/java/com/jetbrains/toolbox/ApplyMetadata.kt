/*
 * Adapter that hands the source state's current() value to a handler's onFinish when invoked.
 */
package com.jetbrains.toolbox

internal class ApplyMetadata(private val source: AppUpdateState) : (AbstractItemHandler) -> Unit {

    override fun invoke(p1: AbstractItemHandler) {
        applyMetadata(p1)
    }

    fun applyMetadata(handler: AbstractItemHandler) {
        handler.onFinish(source.current())
    }
}
