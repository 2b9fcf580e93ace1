/*
 * Fills a ChannelSettings with the filter, converted for settings, and the
 * update-all-automatically flag read from the settings manager when invoked.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

class DoUpdateLocalApplicationSettings(
  private val filter: LocalApplicationsFilter,
  private val applicationManager: ApplicationManagerImpl
) {
    operator fun invoke(settings: ChannelSettings) {
        settings.filter = filter.toFilterInSettings()
        settings.installAutomatically = applicationManager.settingsManager.getSettings().value.tools.updateAllAutomatically
    }
}
