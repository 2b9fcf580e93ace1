/*
 * Settings callback that turns off proposed builds in the given store.
 */
package com.jetbrains.toolbox

private object DisableFlagSetter : (SettingsStore) -> Unit {

    override fun invoke(settings: SettingsStore) {
        settings.useProposedBuilds = false
    }
}
