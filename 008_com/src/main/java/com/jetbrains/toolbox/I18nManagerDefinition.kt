/*
 * Wires I18nManagerImpl to the SettingsManager and CoroutineScope found in the Koin scope,
 * creating a new manager per invocation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class I18nManagerDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val settingsManager = scope.get<SettingsManager>()
        val coroutineScope = scope.get<CoroutineScope>()

        // Settings come first and the coroutine scope second, as the constructor expects.
        return I18nManagerImpl(settingsManager, coroutineScope)
    }
}
