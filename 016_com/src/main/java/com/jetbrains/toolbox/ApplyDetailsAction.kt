/*
 * When invoked, passes the item state's current value to the given installer's onCancel.
 */
package com.jetbrains.toolbox

internal class ApplyDetailsAction(
    private val item: ToolboxItemState
) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        applyDetails(installer)
    }
    fun applyDetails(installer: BaseInstaller) {
        installer.onCancel(item.current)
    }
}
