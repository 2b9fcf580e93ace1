/*
 * Channel settings action that writes the given filter, in its settings form, and the global
 * update-all-automatically flag into a ChannelSettings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class DoUpdateLocalSettingsAction(
    private val filter: LocalApplicationsFilter, private val manager: ApplicationManagerImpl
) : Function1<ChannelSettings, Unit> {
    override fun invoke(adapter: ChannelSettings) {
        adapter.filter = filter.toFilterInSettings()
        // The flag is read from the manager's settings each time this runs, not when the action is
        // built.
        adapter.installAutomatically = manager.settingsManager.settings.tools.updateAllAutomatically
    }
}
