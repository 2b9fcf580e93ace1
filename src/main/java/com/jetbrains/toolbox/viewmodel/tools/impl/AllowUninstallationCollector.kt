/*
 * Adapts a Boolean? collector to receive environment descriptors, forwarding one value per
 * descriptor in order.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.FlowCollector

class AllowUninstallationCollector(private val downstream: FlowCollector<Boolean?>) :
  FlowCollector<EnvironmentDescriptor?> {

  override suspend fun emit(value: EnvironmentDescriptor?) {
    // A null anywhere along this chain is forwarded as null rather than false.
    downstream.emit(value?.tools?.allowUninstallation)
  }
}
