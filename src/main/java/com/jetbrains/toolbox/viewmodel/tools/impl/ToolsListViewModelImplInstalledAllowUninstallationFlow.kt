/*
 * Turns a descriptor flow into a flow of nullable allow-uninstallation flags, one per descriptor;
 * each collect call subscribes upstream anew through the mapping collector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ToolsListViewModelImplInstalledAllowUninstallationFlow(
	private val flow: Flow<EnvironmentDescriptor?>,
) : Flow<Boolean?> {
	override suspend fun collect(collector: FlowCollector<Boolean?>) {
		flow.collect(ToolsListViewModelImplInstalledAllowUninstallationCollector(collector))
	}
}
