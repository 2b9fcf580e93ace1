/*
 * Handles a settings change given as an old/new pair. It notifies the app, then reruns each apply,
 * process or refresh step only when that self-setting value differs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private suspend fun Api.onSelfSettingsChange(settingsPair: Pair<ToolboxSettings, ToolboxSettings>) {
    val oldSettings = settingsPair.first
    val newSettings = settingsPair.second
    // This runs before any comparison, so it fires even when no compared value changed.
    notifyApp(strings[2], applicationStrings.currentValue() as ApplicationStrings)

    if (oldSettings.selfSettings().applyValue() != newSettings.selfSettings().applyValue()) {
        this.applySettings(newSettings)
    }

    if (oldSettings.selfSettings().processValue() != newSettings.selfSettings().processValue()) {
        this.processSettings(newSettings)
    }

    if (oldSettings.selfSettings().refreshValue() != newSettings.selfSettings().refreshValue()) {
        this.refreshSettings(newSettings)
    }

    if (oldSettings.selfSettings().otherValue() != newSettings.selfSettings().otherValue()) {
    }
}
