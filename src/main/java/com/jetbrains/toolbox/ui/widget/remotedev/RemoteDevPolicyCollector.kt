package com.jetbrains.toolbox.ui.widget.remotedev

import com.jetbrains.toolbox.platform.plugins.PluginKind
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicy
import com.jetbrains.toolbox.platform.plugins.preventsAll

import kotlinx.coroutines.flow.FlowCollector

/** Emits whether remote development is still allowed by each incoming plugin prevention policy. */
internal class RemoteDevPolicyCollector<T>(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
  /**
   * Each value must be a PluginPreventionPolicy; any other T throws ClassCastException.
   */
  override suspend fun emit(value: T) {
    // True unless the policy prevents all remote development.
    downstream.emit(!((value as PluginPreventionPolicy).preventsAll(PluginKind.RemoteDevelopment)))
  }
}
