/*
 * Handles a Unit refresh event by asking the command handler to send a status update.
 */
package com.jetbrains.toolbox

internal class RefreshHandler(
    private val commandHandler: CommandHandler,
) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        this.handle(unit)
    }

    fun handle(unit: Unit) {
        this.commandHandler.sendStatusUpdate()
    }
}
