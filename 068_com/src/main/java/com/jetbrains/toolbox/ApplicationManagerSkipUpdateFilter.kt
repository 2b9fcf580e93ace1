package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

private class SkipUpdateFilterLambda(private val filter: LocalApplicationsFilter) : (ChannelSettings) -> Unit {
  override fun invoke(it : ChannelSettings) {
    it.filter = filter.toFilterInSettings()
  }

}
