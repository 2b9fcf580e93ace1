/*
 * Receives a pair of settings stores, ignores them and tells the controller to handle its state.
 */
package com.jetbrains.toolbox

internal class ModelChangeListener(private val controller: ToolboxStateController) : (Pair<SettingsStore, SettingsStore>) -> Unit {
    override fun invoke(model: Pair<SettingsStore, SettingsStore>) {
        controller.handleState()
    }
}
