/*
 * Creates an I18nManagerImpl for Koin from the SettingsManager, HotkeyNameManager and
 * CoroutineScope found in the current scope; caller parameters are ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.HotkeyNameManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class I18nManagerDefinition : Function2<Scope, ParametersHolder, I18nManagerImpl> {
    override fun invoke(p1: Scope, p2: ParametersHolder): I18nManagerImpl {
        // Fails if any of the three types is missing from the scope.
        return I18nManagerImpl(
            p1.get<SettingsManager>(),
            p1.get<HotkeyNameManager>(),
            p1.get<CoroutineScope>()
        )
    }
}
