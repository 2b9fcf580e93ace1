/*
 * Suspend function object that ignores its coroutine scope and passes DisableSettingAction to the
 * settings manager's update.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class OsIntegrationSuspendLambda(private val settingsManager: SettingsManager): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        settingsManager.update(DisableSettingAction)
    }
}
