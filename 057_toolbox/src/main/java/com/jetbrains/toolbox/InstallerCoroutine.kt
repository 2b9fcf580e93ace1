/*
 * Updates settings by passing FlagDisabler to SettingsManager.update each time this suspending
 * function is invoked.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

class InstallerCoroutine(
    private val settingsManager: SettingsManager,
) {

    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        settingsManager.update(FlagDisabler)
    }

}
