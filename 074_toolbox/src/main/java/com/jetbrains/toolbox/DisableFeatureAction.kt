/*
 * Sets the enabled flag of the settings store's tools to false.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SettingsStore

object DisableFeatureAction : Function1<SettingsStore, Unit> {
    override fun invoke(settingsStore: SettingsStore) {
        settingsStore.getTools().setEnabled(false)
    }
}
