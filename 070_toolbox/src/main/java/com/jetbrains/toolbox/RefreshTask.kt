/*
 * Reloads the configuration, then sends metrics only when buildMetricsFor returns a non-null
 * ChannelInfo.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelInfo

class RefreshTask(
  private val outer: LockedRefresh,
) {
  suspend operator fun invoke() {
    outer.outer.loadConfig()
    val info: ChannelInfo? = outer.outer.buildMetricsFor()
    if (info != null) {
      outer.outer.sendMetrics(info)
    }
  }
}
