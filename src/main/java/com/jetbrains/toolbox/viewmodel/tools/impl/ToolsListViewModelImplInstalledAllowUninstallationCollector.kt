/*
 * Collector that casts each upstream value to a nullable EnvironmentDescriptor and forwards that
 * descriptor's tools allowUninstallation flag downstream.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.FlowCollector

internal class ToolsListViewModelImplInstalledAllowUninstallationCollector<T>(
	private val downstream: FlowCollector<Boolean?>
) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		val descriptor = value as EnvironmentDescriptor?
		val toolsDescriptor = descriptor?.tools
		// A null descriptor, or one whose tools is null, sends null rather than a default flag.
		val allowUninstallation = if (descriptor == null) null else toolsDescriptor?.allowUninstallation
		downstream.emit(allowUninstallation)
	}
}
