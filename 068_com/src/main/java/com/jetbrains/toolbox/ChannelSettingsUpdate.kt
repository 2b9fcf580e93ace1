/*
 * Writes the captured filter, converted to its settings form, and the auto-install flag into a
 * ChannelSettings object when invoked, replacing both existing values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

private class ChannelSettingsUpdate(private val filter: LocalApplicationsFilter, private val installAutomatically: Boolean) : (ChannelSettings) -> Unit {
  override fun invoke(settings: ChannelSettings) {
    settings.filter = filter.toFilterInSettings()
    settings.installAutomatically = installAutomatically
  }
}
