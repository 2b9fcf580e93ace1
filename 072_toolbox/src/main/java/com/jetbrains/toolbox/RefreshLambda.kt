/*
 * Resets the command router's state each time it is invoked with Unit.
 */
package com.jetbrains.toolbox

internal class RefreshLambda(
    private val commandRouter: CommandRouter
) : (Unit) -> Unit {

    override fun invoke(ignored: Unit) {
        commandRouter.resetState()
    }
}
