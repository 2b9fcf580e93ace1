/*
 * Settings mutator that writes a local applications filter and the current update-all flag into
 * one channel's settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.settings.SelfSettings

internal class DoUpdateLocalApplicationLambda2(
    private val filter: LocalApplicationsFilter,
    private val applicationManager: ApplicationManagerImpl,
    ) : (ChannelSettings) -> Unit {
        override fun invoke(channelSettings: ChannelSettings) {
            channelSettings.filter = filter.toFilterInSettings()
            // Read on each call, so it mirrors the current update-all-automatically tools setting.
            channelSettings.installAutomatically =
                (applicationManager.settingsManager.settings.value as SelfSettings).tools.updateAllAutomatically
        }
    }
