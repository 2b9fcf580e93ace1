package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Writes the filter and the install-automatically flag into channel settings.
 */
class ApplicationManagerImplInitChannelSettings(private val filter: LocalApplicationsFilter, private val installAutomatically: Boolean) {

    operator fun invoke(settings: ChannelSettings) {
        settings.filter = filter.toFilterInSettings()
        settings.installAutomatically = installAutomatically
    }

}
