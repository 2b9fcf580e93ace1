/*
 * Applies a local applications filter and the global auto-update choice to channel settings when
 * called with them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.settings.SelfSettings

private class ApplicationManagerImplDoUpdateLocalApplication2(
  private val filter: LocalApplicationsFilter,
  private val impl: ApplicationManagerImpl
) : (ChannelSettings) -> Unit {
  override fun invoke(settings: ChannelSettings) {
    settings.filter = filter.toFilterInSettings()
    // The settings value is cast to SelfSettings, so a value of another type throws
    // ClassCastException; the channel's automatic install follows the tools-wide
    // updateAllAutomatically flag.
    settings.installAutomatically = ((impl.settingsManager.settings.value as SelfSettings).tools).updateAllAutomatically
  }
}
