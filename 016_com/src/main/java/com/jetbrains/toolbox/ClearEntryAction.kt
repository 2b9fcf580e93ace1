/*
 * Action that removes its captured key from the controller's commands map when invoked.
 */
package com.jetbrains.toolbox

private class ClearEntryAction(
    private val controller: ToolboxController,
    private val key: String,
) : () -> Unit {
    override fun invoke() = clearEntry()

    fun clearEntry() {
        controller.commands.remove(key)
    }
}
