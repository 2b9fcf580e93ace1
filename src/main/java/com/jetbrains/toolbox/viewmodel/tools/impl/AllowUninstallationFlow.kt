/*
 * Turns descriptors into allowUninstallation flags. Each collect call starts a fresh collection of
 * the source, routed through AllowUninstallationCollector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllowUninstallationFlow(private val source: Flow<EnvironmentDescriptor?>) : Flow<Boolean?> {

  override suspend fun collect(collector: FlowCollector<Boolean?>) {
    source.collect(AllowUninstallationCollector(collector))
  }
}
