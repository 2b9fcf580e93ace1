/*
 * Applies a captured applications filter and auto-install flag to whatever ChannelSettings it is
 * invoked on.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class ApplicationManagerImplInitChannelSettings2(
val filter: LocalApplicationsFilter,
	val installAutomatically: Boolean
): (ChannelSettings) -> Unit {
  override fun invoke(it: ChannelSettings) {
    // The filter is converted to its settings form before it is stored.
    it.filter = filter.toFilterInSettings()
    it.installAutomatically = installAutomatically
  }
}
