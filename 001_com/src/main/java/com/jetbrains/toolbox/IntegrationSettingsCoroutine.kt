/*
 * Suspending callable that applies IntegrationDefaults through the settings manager; the passed
 * coroutine scope is not read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class IntegrationSettingsCoroutine
(
    private val manager: SettingsManager,
) {
    suspend operator fun invoke(scope: CoroutineScope): kotlin.Unit {
        manager.update(IntegrationDefaults)
    }
}
