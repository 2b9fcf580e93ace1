/*
 * Forwards the advanced showInstalledBuild setting downstream, emitting one Boolean per
 * SelfSettings value received, in order.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

class ShowInstalledBuildCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<SelfSettings> {

  override suspend fun emit(value: SelfSettings) {
    downstream.emit(value.advanced.showInstalledBuild)
  }
}
