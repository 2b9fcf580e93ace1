/*
 * Registers the stored location's name and product name with the given settings under the stored
 * mode.
 */
package com.jetbrains.toolbox

internal class DispatchRequestLambda(private val location: InstalledApp, private val mode: Int) : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        settings.registerMode(this.location.getName(), this.location.getProductName(), this.mode)
    }
}
