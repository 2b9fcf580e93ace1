/*
 * Hands the registering action's target to the onCancel of each install handler it is invoked
 * with.
 */
package com.jetbrains.toolbox

internal class BindTargetAction(val registerAction: RegisterCallbackAction) : (BaseInstallHandler) -> Unit {

    override fun invoke(handler: BaseInstallHandler) {
        bindTarget(handler)
    }

    fun bindTarget(handler: BaseInstallHandler) {
        handler.onCancel(registerAction.target)
    }
}
