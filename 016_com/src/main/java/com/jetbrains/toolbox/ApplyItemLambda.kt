/*
 * Calls the given installer's onMigrate with the stored location and the item's current value.
 */
package com.jetbrains.toolbox

internal class ApplyItemLambda(private val location: InstalledApp, private val item: ToolboxItemState) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        installer.onMigrate(this.location, item.getCurrent())
    }
}
