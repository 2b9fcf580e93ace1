/*
 * Forwards each invocation, ignoring its Unit argument, to the controller's notifyReset.
 */
package com.jetbrains.toolbox

internal class RefreshHandler(private val controller: ToolboxController) : (Unit) -> Unit {
    override fun invoke(args: Unit) {
        handle(args)
    }

    fun handle(args: Unit) {
        controller.notifyReset()
    }
}
