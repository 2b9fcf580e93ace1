/*
 * Builds a LocalApplicationsFeed for Koin from the scope's SettingsManager, UIGlobalState,
 * Notifications and gettext I18n instance; nothing passed in through ParametersHolder is used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SettingsManager
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class LocalApplicationsFeedDefinition : Function2<Scope, ParametersHolder, LocalApplicationsFeed> {
    override fun invoke(p1: Scope, p2: ParametersHolder): LocalApplicationsFeed {
        return LocalApplicationsFeed(
            p1.get<SettingsManager>(),
            p1.get<UIGlobalState>(),
            p1.get<Notifications>(),
            p1.get<I18n>(),
        )
    }
}
