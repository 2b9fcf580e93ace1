/*
 * Supplies Koin with a LegacyEnterpriseDisabledPluginsManager, wiring in channel settings, the
 * legacy enterprise notification manager, the IntelliJ config directory provider and an okio
 * FileSystem taken from the scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.LegacyEnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.plugin.LegacyEnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.intellij.IntellijConfigDirectoryProvider
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class LegacyEnterpriseDisabledPluginsManagerDefinition : Function2<Scope, ParametersHolder, LegacyEnterpriseDisabledPluginsManager> {
    override fun invoke(p1: Scope, p2: ParametersHolder): LegacyEnterpriseDisabledPluginsManager {
        // The FileSystem is resolved rather than created here, so the manager uses whichever okio
        // FileSystem the scope holds.
        return LegacyEnterpriseDisabledPluginsManager(
            p1.get<ChannelSettingsManager>(),
            p1.get<LegacyEnterpriseNotificationManager>(),
            p1.get<IntellijConfigDirectoryProvider>(),
            p1.get<FileSystem>(),
        )
    }
}
