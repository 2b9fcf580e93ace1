package com.jetbrains.toolbox

import c.a.Dv

// Body of the blocking scope used by the OS integration manager to apply its settings change.
public suspend fun Dv.OSIntegrationSettingsCoroutine(settingsManager: SettingsManager): Unit {
	settingsManager.update(DisableFeatureAction);
}
