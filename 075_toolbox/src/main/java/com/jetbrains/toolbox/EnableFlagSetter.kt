/*
 * Settings callback that turns on proposed builds in the given store.
 */
package com.jetbrains.toolbox

private object EnableFlagSetter : (SettingsStore) -> Unit {

    override fun invoke(settings: SettingsStore) {
        settings.useProposedBuilds = true
    }
}
