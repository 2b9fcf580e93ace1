/*
 * Calls scheduler.forEachListener with a BindTargetAction bound to this action, which passes
 * target to each handler's onCancel.
 */
package com.jetbrains.toolbox

internal class RegisterCallbackAction(private val scheduler: UpdateScheduler, val target: ProductDescriptor) : () -> Unit {
    override fun invoke() {
        registerCallback()
    }

    fun registerCallback() {
        scheduler.forEachListener(BindTargetAction(this))
    }
}
