/*
 * Exposes showInstalledBuild as a cold flow. Nothing runs until collect is called, and each call
 * re-collects the settings source through ShowInstalledBuildCollector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowInstalledBuildFlow(private val source: Flow<SelfSettings>) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(ShowInstalledBuildCollector(collector))
  }
}
